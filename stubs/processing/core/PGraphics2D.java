// Stand-in for the software P2D renderer of the older Processing core, which no registry serves:
// it draws through Processing's Java2D renderer and adds nothing.
package processing.core;

public class PGraphics2D extends PGraphicsJava2D {
}
