import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static processing.core.PConstants.PI;

import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PImage;

public class BlindDrawTest {
	static BlindDraw sketch;
	static Robot robot;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		sketch = new BlindDraw();
		PApplet.runSketch(new String[] { "BlindDraw" }, sketch);
		robot = new Robot();
		robot.setAutoDelay(30);
		waitFor(() -> sketch.frameCount > 0);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void key(char c) throws Exception {
		EventQueue.invokeAndWait(() -> {
			sketch.key = c;
			sketch.keyPressed();
		});
		idle();
	}

	/** Lets the window system deliver what was sent, and the event thread handle it. */
	static void idle() throws Exception {
		Thread.sleep(100);
		EventQueue.invokeAndWait(() -> {
		});
	}

	/** Moves the pointer to (x, y) from the window's centre. */
	static void moveTo(int x, int y) {
		Point window = sketch.getLocationOnScreen();
		robot.mouseMove(window.x + 250 + x, window.y + 250 + y);
	}

	static void stroke(int x0, int y0, int x1, int y1) throws Exception {
		moveTo(x0, y0);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		moveTo(x1, y1);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		idle();
	}

	/** Draws two separate strokes, 80 wide and 80 apart, and finishes the drawing. */
	static void drawAndFinish() throws Exception {
		key('d');
		stroke(-40, -40, 40, -40);
		stroke(-40, 40, 40, 40);
		key('f');
		waitFor(() -> sketch.programState == 2);
	}

	/** Presses S or P and picks the file in the chooser. */
	static void choose(char c, File file) throws Exception {
		EventQueue.invokeLater(() -> {
			sketch.key = c;
			sketch.keyPressed();
		});
		waitFor(() -> sketch.saveImage.fc.isShowing());
		EventQueue.invokeAndWait(() -> {
			sketch.saveImage.fc.setSelectedFile(file);
			sketch.saveImage.fc.approveSelection();
		});
		idle();
	}

	static JOptionPane question() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	/** Whether the finished image has ink within two pixels of (x, y). */
	static boolean ink(int x, int y) {
		for (int i = -2; i <= 2; i++) {
			if ((sketch.output.get(x, y + i) & 0xff) < 160) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startLoadsImagesAndOpensWindow() {
		for (PImage image : new PImage[] { sketch.blindDraw, sketch.guiDraw, sketch.guiDrawInv, sketch.guiFinish,
				sketch.guiSave, sketch.guiSaveOk, sketch.guiManual, sketch.guiPDF, sketch.guiPDFOk }) {
			assertNotNull(image);
		}
		assertNotNull(sketch.frame.getIconImage());
		assertEquals("BlindDraw", sketch.frame.getTitle());
		assertTrue(sketch.frame.isShowing());
		assertEquals(500, sketch.width);
		assertEquals(500, sketch.height);
	}

	@Test
	public void newDrawingStartsAtCentreAfterFinishedOne() throws Exception {
		drawAndFinish();
		moveTo(100, 100);
		key('d');
		assertEquals(1, sketch.programState);
		assertEquals(0, sketch.memoryIndex);
		Point window = sketch.getLocationOnScreen();
		assertEquals(new Point(window.x + 250, window.y + 250), MouseInfo.getPointerInfo().getLocation());
		waitFor(() -> sketch.mX() == 0 && sketch.mY() == 0);
		key('x');
	}

	@Test
	public void recordingFollowsPointerPastWindowEdge() throws Exception {
		key('d');
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 0; i < 20; i++) {
			Point pointer = MouseInfo.getPointerInfo().getLocation();
			robot.mouseMove(pointer.x + 20, pointer.y + 10);
			// The next move starts from the pointer only once the sketch has recorded this one and recentred.
			int x = 20 * (i + 1);
			waitFor(() -> sketch.memoryIndex > 0 && sketch.drawing[sketch.memoryIndex - 1].x == x);
			idle();
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> sketch.drawing[sketch.memoryIndex - 1].x == PI);
		// 400 to the right is past the window's edge, yet recentring kept the pointer inside.
		assertTrue(MouseInfo.getPointerInfo().getLocation().x < sketch.getLocationOnScreen().x + 500);
		int last = sketch.memoryIndex - 1;
		assertEquals(400, sketch.drawing[last - 1].x, 0);
		assertEquals(200, sketch.drawing[last - 1].y, 0);
		assertEquals(PI, sketch.drawing[last].x, 0);
		assertEquals(PI, sketch.drawing[last].y, 0);
		assertEquals(0, sketch.lowX);
		assertEquals(400, sketch.highX);
		assertEquals(0, sketch.lowY);
		assertEquals(200, sketch.highY);
		for (int i = 0; i < 600; i++) {
			sketch.addPoint(i, 0);
		}
		assertEquals(599, sketch.drawing[sketch.memoryIndex - 1].x, 0);
		key('f');
		waitFor(() -> sketch.programState == 2);
	}

	@Test
	public void anyKeyBeforeFirstPointCancels() throws Exception {
		key('d');
		key('f');
		assertEquals(0, sketch.programState);
	}

	@Test
	public void finishScalesStrokesToHalfTheWindowCentred() throws Exception {
		drawAndFinish();
		// -40..40 on both axes becomes 125..375.
		assertTrue(ink(130, 125) && ink(370, 125) && ink(130, 375) && ink(370, 375));
		assertTrue(!ink(115, 125) && !ink(385, 375));
		// No line joins the end of one stroke to the start of the next across the middle row.
		for (int x = 130; x <= 370; x++) {
			assertTrue(!ink(x, 250));
		}
		// A single click has no extent and shows as a point at the centre.
		key('d');
		stroke(0, 0, 0, 0);
		key('f');
		waitFor(() -> sketch.programState == 2);
		assertTrue(ink(250, 250));
	}

	@Test
	public void savesPngToChosenFile() throws Exception {
		drawAndFinish();
		File file = new File(folder.getRoot(), "drawing.png");
		choose('s', file);
		assertEquals(sketch.output.get(250, 125), ImageIO.read(file).getRGB(250, 125));
	}

	@Test
	public void overwriteOnlyAfterYes() throws Exception {
		drawAndFinish();
		File file = folder.newFile("drawing.png");
		for (String answer : new String[] { "No", "Yes" }) {
			choose('s', file);
			waitFor(() -> question() != null);
			EventQueue.invokeAndWait(() -> question().setValue(answer));
			idle();
			assertEquals(answer.equals("Yes"), file.length() > 0);
		}
	}

	@Test
	public void savesPdfToChosenFile() throws Exception {
		drawAndFinish();
		File file = new File(folder.getRoot(), "drawing.pdf");
		choose('p', file);
		String pdf = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF"));
		// The page's content stream draws both strokes, at the same place as on the screen.
		Inflater inflater = new Inflater();
		inflater.setInput(pdf.substring(pdf.indexOf("stream\n") + 7, pdf.indexOf("endstream")).getBytes("ISO-8859-1"));
		byte[] content = new byte[4096];
		String page = new String(content, 0, inflater.inflate(content), "ISO-8859-1");
		assertTrue(page.contains("125 125 m\n375 125 l") && page.contains("125 375 m\n375 375 l"));
	}
}
