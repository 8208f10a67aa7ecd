/*
 * Records mouse strokes while the cursor is hidden and kept near the window centre, then replays
 * them scaled to fit the window and lets the result be saved as PNG or PDF. The keys d, f, s and p
 * move programState between idle, recording, replay and saving, and mouse events add points only
 * while recording. The Robot in MouseCenter moves the pointer back to the centre and adds each
 * jump to globalMouseX/Y, so mX() and mY() give coordinates that can run past the screen edge.
 * Strokes are separated by (PI, PI) points, which both the animated replay and the export skip.
 */
import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class BlindDraw extends PApplet {

	// Images used
	PGraphics output;
	PImage blindDraw, guiDraw, guiDrawInv, guiFinish, guiSave, guiSaveOk, guiManual, guiPDF, guiPDFOk;

	// Helpers for saving and mouse recentering
	SaveImage saveImage;
	MouseCenter mouseCenter;

	/**
	 * Recorded points; only the first memoryIndex entries are valid. The array is grown by expand
	 * when it fills.
	 */
	PVector[] drawing = new PVector[500];


	int memoryIndex; // How many vectors are saved in memory

	/**
	 * Next point the animated replay draws. It starts at 1 because each segment joins points i-1
	 * and i.
	 */
	int drawIndex;

	/**
	 * Sum of every robot jump since the drawing began, added back in mX() and mY().
	 */
	int globalMouseX, globalMouseY;

	/**
	 * Bounding box of the drawing. It starts at 0,0 and only widens, so it always contains the
	 * starting point.
	 */
	int lowX, highX, lowY, highY;

	// -1: Display image
	// 0: Idle
	// 1: Recording the mouse
	// 2: Asking for saving
	int programState = 0;

	// How long it takes to draw an image
	int DRAWING_SPEED = 30;

	@Override
	public void setup() {
		size(500, 500, "processing.core.PGraphics2D");

		saveImage = new SaveImage(this);
		mouseCenter = new MouseCenter();

		// Load images
		blindDraw = loadImage("blinddraw.png");
		guiDraw = loadImage("gui_draw.png");
		guiDrawInv = loadImage("gui_draw_inv.png");
		guiFinish = loadImage("gui_finish.png");
		guiSave = loadImage("gui_save.png");
		guiSaveOk = loadImage("gui_saveok.png");
		guiPDF = loadImage("gui_pdf.png");
		guiPDFOk = loadImage("gui_pdfok.png");
		guiManual = loadImage("gui_manual.png");

		ImageIcon icon = new ImageIcon(loadBytes("icon.gif"));
		frame.setIconImage(icon.getImage());
		frame.setTitle("BlindDraw");

		// From here draw() runs only on redraw(), until showImage calls loop().
		noLoop();

		background(0xff1D1D1B);

		image(blindDraw, (width >> 1) - (blindDraw.width / 2), 150);

		image(guiManual, (width >> 1) - (guiManual.width / 2), 300);
	}

	/**
	 * Setup a new drawing
	 */
	public void startNewImage() {
		noCursor();
		// centerMouse adds to globalMouseX/Y, so the resets below must come after it for the new
		// drawing to start at zero.
		mouseCenter.centerMouse();
		background(0xff1D1D1B);
		fill(255);

		image(guiFinish, 10, 10);

		redraw();

		memoryIndex = 0;
		globalMouseX = 0;
		globalMouseY = 0;
		lowX = 0;
		highX = 0;
		lowY = 0;
		highY = 0;
	}

	@Override
	public void draw() {
		if (programState == -1) {
			drawImage();
		}
	}

	/**
	 * Get true mouse position on x-axis,
	 * also when mouse travel is larger than screen
	 * 
	 * @return True mouse position
	 */
	public int mX() {
		// Example: globalMouseX 300, mouseX 260 and width 500 give 300 + 260 - 250 = 310.
		return globalMouseX + mouseX - width / 2;
	}

	/**
	 * Get true mouse position on y-axis,
	 * also when mouse travel is larger than screen
	 * 
	 * @return True mouse position
	 */
	public int mY() {
		return globalMouseY + mouseY - height / 2;
	}

	@Override
	public void mouseMoved() {
		if (programState == 1) {
			mouseCenter.updateMouse();
		}
	}

	@Override
	public void mouseDragged() {
		if (programState == 1) {
			drawPoint();
		}
	}

	@Override
	public void mouseReleased() {
		if (programState == 1) {
			drawPoint();
			// A point at (PI, PI) marks the end of a stroke
			addPoint(PI, PI);
			mouseCenter.updateMouse();
		}
	}

	@Override
	public void mousePressed() {
		if (programState == 1) {
			drawPoint();
		}
	}

	/**
	 * Draw a point on screen
	 */
	public void drawPoint() {
		if (programState == 1) {
			int mX = mX();
			int mY = mY();

			if (mX < lowX) {
				lowX = mX;
			}
			if (mX > highX) {
				highX = mX;
			}

			if (mY < lowY) {
				lowY = mY;
			}
			if (mY > highY) {
				highY = mY;
			}

			addPoint(mX, mY);

			mouseCenter.updateMouse();
		}
	}

	public void addPoint(float x, float y) {
		// Grows the array while one slot is still free, so the write below stays in bounds.
		if (memoryIndex >= drawing.length - 1) {
			drawing = (PVector[]) expand(drawing);
		}

		drawing[memoryIndex] = new PVector(x, y);
		memoryIndex++;
	}

	@Override
	public void keyPressed() {
		// With nothing recorded yet, any key cancels recording and returns to the idle screen.
		if (memoryIndex == 0 && programState == 1) {
			programState = 0;
			background(0xff1D1D1B);
			image(guiManual, (width >> 1) - (guiManual.width / 2), 230);

			image(guiDraw, 10, 10);
			redraw();
			cursor(ARROW);
		} else if (key == 'f' || key == 'F') {
			if (programState == 1) {
				programState = 2;
				showImage();
				cursor(ARROW);
			}
		} else if (key == 'd' || key == 'D') {
			// Also restarts from replay or the save screen, discarding the old drawing.
			if (programState != 1) {
				programState = 1;
				startNewImage();
			}
		} else if (key == 's' || key == 'S') {
			if (programState == 2) {
				saveImage.save(false);
			}
		} else if (key == 'p' || key == 'P') {
			if (programState == 2) {
				saveImage.save(true);
			}
		}
	}

	public void showImage() {
		// Clear screen
		background(240);
		// loop() makes draw() run every frame, and each frame calls drawImage while the state is
		// -1.
		drawIndex = 1;
		loop();
		programState = -1;
	}

	public void drawImage() {
		float x, y;
		x = abs(highX - lowX);
		y = abs(highY - lowY);
		pushMatrix();
		translate(width >> 1, height >> 1);
		// The larger extent relative to the window is scaled to half the window. For x=1000 and
		// y=400 this gives 250/1000 = 0.25. A single point has no extent and is not scaled.
		if (x / width > y / height) {
			scale((width / 2) / x);
		} else if (y > 0) {
			scale((height / 2) / y);
		}
		// Moves the box centre to the origin. Integer halves are used, so lowX -3 and highX 4 give
		// -1 + 2 = 1.
		translate(-(lowX / 2 + highX / 2), -(lowY / 2 + highY / 2));
		noFill();
		stroke(0);

		// Segments drawn per frame, from 2 to 20. 900 points give 30 - 10 = 20, and 300 points
		// give 0, raised to 2.
		int step = constrain((memoryIndex / DRAWING_SPEED) - 10, 2, 20);

		for (int i = drawIndex; i < memoryIndex && i < drawIndex + step; i++) {
			// Skips a segment if either end is a stroke break, so separate strokes are not joined.
			if ((drawing[i].x != PI || drawing[i].y != PI)
					&& (drawing[i - 1].x != PI || drawing[i - 1].y != PI)) {
				line(drawing[i - 1].x, drawing[i - 1].y, drawing[i].x, drawing[i].y);
			}
		}

		popMatrix();

		drawIndex += step;

		// Once every point is drawn, renders the full picture into output, adds the buttons,
		// enters the save state and stops the frame loop.
		if (drawIndex >= memoryIndex) {
			output = createGraphics(width, height, "processing.core.PGraphics2D");

			createOutputImage(output);

			image(output, 0, 0);

			image(guiDrawInv, 10, 10);
			image(guiSave, 40, 10);
			image(guiPDF, 70, 10);
			programState = 2;
			noLoop();
		}
	}

	/**
	 * Draws the whole recording in one pass, with the same fit-to-window transform as drawImage,
	 * into the screen buffer or a PDF renderer.
	 */
	public void createOutputImage(PGraphics pg) {
		float x, y;
		x = abs(highX - lowX);
		y = abs(highY - lowY);
		pg.beginDraw();
		pg.background(240);
		pg.pushMatrix();
		pg.translate(width >> 1, height >> 1);
		if (x / width > y / height) {
			pg.scale((width / 2) / x);
		} else if (y > 0) {
			pg.scale((height / 2) / y);
		}
		pg.translate(-(lowX / 2 + highX / 2), -(lowY / 2 + highY / 2));
		pg.noFill();
		pg.strokeWeight(1);
		pg.stroke(0);
		for (int i = 1; i < memoryIndex; i++) {
			if ((drawing[i].x != PI || drawing[i].y != PI)
					&& (drawing[i - 1].x != PI || drawing[i - 1].y != PI)) {
				pg.line(drawing[i - 1].x, drawing[i - 1].y, drawing[i].x, drawing[i].y);
			}
		}
		pg.popMatrix();

		if (pg != output) {
			pg.dispose();
		}
		pg.endDraw();
	}

	/**
	 * Puts the pointer back at the window centre when it nears an edge, so dragging can go on past
	 * the screen bounds.
	 */
	class MouseCenter {
		int[] mX = new int[100], mY = new int[100];
		int mouseMemoryIndex = 1;
		int lastUpdate;
		Robot robot;

		MouseCenter() {
			lastUpdate = 0;
			try {
				robot = new Robot();
			} catch (AWTException e) {
				e.printStackTrace();
				// Without a Robot the pointer cannot be recentred, so the sketch quits.
				exit();
			}
			for (int i = 0; i < mX.length; i++) {
				mX[i] = width >> 1;
				mY[i] = height >> 1;
			}
		}

		public void centerMouse() {
			Point mousePosition = MouseInfo.getPointerInfo().getLocation();
			Point windowPosition = frame.getLocation();
			// The added amount is the pointer's distance from the target sX, sY. A pointer at
			// screen x 900 with the window at 500 and width 500 moves to 750, adding 150.
			globalMouseX += mousePosition.x - windowPosition.x - (width / 2);
			globalMouseY += mousePosition.y - windowPosition.y - (height / 2);
			int sX = windowPosition.x + (width >> 1), sY = windowPosition.y + (height >> 1);
			robot.mouseMove(sX, sY);
		}

		public void updateMouse() {
			int th = 200;
			// With th 200 and a 500-pixel window, only the central 100 by 100 square is free.
			// After a recentre, the next two calls are skipped.
			if (((mouseX < th || mouseX > width - th || mouseY < th || mouseY > height - th)) && lastUpdate < 0) {
				lastUpdate = 2;
				centerMouse();
			}
			lastUpdate--;
		}
	}

	/**
	 * Asks for a path, confirms an overwrite, writes the file, then redraws the buttons with a
	 * confirmation icon.
	 */
	class SaveImage {
		final JFileChooser fc;
		PApplet parent;

		SaveImage(PApplet papplet) {
			try {
				// A failure only keeps the default look and feel.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.parent = papplet;
			fc = new JFileChooser();
		}

		public void save(boolean pdf) {
			String out;
			if (pdf) {
				out = "blinddraw.pdf";
			} else {
				out = "blinddraw.png";
			}
			fc.setSelectedFile(new File(out));
			out = null;
			int returnVal = fc.showSaveDialog(parent);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				out = file.getAbsolutePath();
				if (file.exists()) {
					// Options are listed No then Yes, so index 1 means Yes. Closing the dialog
					// saves nothing.
					Object[] options = { "No", "Yes" };
					int selectedOption = JOptionPane.showOptionDialog(frame,
							"Do you want to overwrite the file " + file.getName() + "?", "Overwrite file",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					if (selectedOption == 1) {
						if (pdf) {
							saveAsPDF(out);
						} else {
							saveAsImage(out);
						}
					}
				} else {
					if (pdf) {
						saveAsPDF(out);
					} else {
						saveAsImage(out);
					}
				}
			}
			// Needed because the sketch is not looping, so the screen would not refresh otherwise.
			redraw();
		}

		public void saveAsImage(String out) {
			output.save(out);
			println("Saved under " + out);
			background(240);
			image(output, 0, 0);

			image(guiDrawInv, 10, 10);
			image(guiSaveOk, 40, 10);
			image(guiPDF, 70, 10);
		}

		public void saveAsPDF(String out) {
			// The renderer is given the target path, and createOutputImage draws into it.
			PGraphics pg = createGraphics(width, height, "processing.pdf.PGraphicsPDF", out);
			println("Saved under " + out);
			createOutputImage(pg);
			background(240);
			image(output, 0, 0);

			image(guiDrawInv, 10, 10);
			image(guiSave, 40, 10);
			image(guiPDFOk, 70, 10);
		}

	}

	public static void main(String _args[]) {
		// Starts the sketch through Processing's launcher, passing the window background colour.
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", BlindDraw.class.getName() });
	}
}
