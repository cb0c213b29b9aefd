/*
 * Tests for an Othello-style applet, run without a browser. host() reads the parameters of the
 * first applet-desc element in the JNLP descriptor, applies test overrides, and calls init()
 * through a stub whose proxy AppletContext records clip plays, shown documents and status text.
 * hostShown() also puts the applet in a visible frame and starts its game thread. Tests then drive
 * moves through the mouse methods and check the board array, pixels of the offscreen image,
 * counts, result text and the recorded lists. pos() and cell() read params, so they work only
 * after host().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* Plays Sandwich the way IcedTea-Web hosts it: parameters from the shipped
 * descriptor, clips and links recorded by the applet context.
 */
public class SandwichTest {

    /**
     * A relative path, resolved against the working directory, so the tests expect to run from the
     * project root.
     */
    static final File WEB = new File("src/main/web");
    static final String COPYRIGHT = "Sandwich (C) appletgames.example 2006";
    /**
     * Expected 24-bit colours of the player's and the computer's stones, compared against pixels
     * read with the alpha masked off.
     */
    static final int ME = 0xf0f0f0, FOE = 0x202020;

    /**
     * Descriptor values plus overrides; the stub answers getParameter from here, and pos() and
     * cell() read the same values.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * File names of clips, one entry for each play() call, in order.
     */
    final List<String> played = new ArrayList<>();
    /**
     * Each showDocument call stored as "url target".
     */
    final List<String> shown = new ArrayList<>();
    final List<String> status = new ArrayList<>();
    Sandwich game;
    Frame frame;

    // creates the applet as the host does and calls init(); a pair of strings overrides a parameter
    Sandwich host(String... overrides) throws Exception {
        // The width and height attributes of this element later size the applet.
        Element desc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(WEB, "sandwich.jnlp")).getElementsByTagName("applet-desc").item(0);
        NodeList list = desc.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            params.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        // Overrides come in name/value pairs, so host("row", "4", "col", "4") sets row=4 and
        // col=4.
        for (int i = 0; i < overrides.length; i += 2)
            params.put(overrides[i], overrides[i + 1]);
        // Serves as both document base and code base, so relative names such as won.html or
        // missing.gif resolve inside src/main/web.
        URL base = WEB.getAbsoluteFile().toURI().toURL();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getAudioClip":
                        // Only the last path segment is kept, so entries read "move.au" whatever
                        // the base directory is.
                        String name = new File(((URL) args[0]).getPath()).getName();
                        // Each clip is its own proxy that captures its name; play() records it and
                        // every other clip method does nothing.
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AudioClip.class },
                            (clip, m, a) -> {
                                if (m.getName().equals("play"))
                                    played.add(name);
                                return null;
                            });
                    case "getImage":
                        // Images load for real and asynchronously, which is why hostShown waits on
                        // imagesLoaded.
                        return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                    case "showDocument":
                        shown.add(args[0] + " " + args[1]);
                        return null;
                    case "showStatus":
                        status.add((String) args[0]);
                        return null;
                    default:
                        return null;
                }
            });
        // Applet.getParameter goes through the stub, so the stub must be set before init() reads
        // any parameter.
        game = new Sandwich();
        game.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        game.setSize(Integer.parseInt(desc.getAttribute("width")), Integer.parseInt(desc.getAttribute("height")));
        // Only init() runs here; with no game thread, a click's move and the computer's reply show
        // in board right away.
        game.init();
        return game;
    }

    // shows the applet in a frame and starts its game thread, as the host does
    void hostShown(String... overrides) throws Exception {
        host(overrides);
        frame = new Frame();
        frame.add(game);
        frame.pack();
        frame.setVisible(true);
        // the host's first paint makes the offscreen image; one made by two threads at once may not be the one shown
        assertTrue(waitFor(() -> game.offscreenGraphics != null));
        // the game thread shows the nag screen for 20 seconds every 5 minutes: start clear of it
        while ((System.currentTimeMillis() / 1000 + 10) % 300 < 30)
            Thread.sleep(1000);
        // The wait above skips any second s where s % 300 is in 290–299 or 0–19, so the run begins
        // at least 10 s before the next nag.
        game.start();
        // Waits up to about five seconds for the images and the offscreen buffer.
        assertTrue(waitFor(() -> game.imagesLoaded && game.offscreenImage != null));
    }

    @After
    public void tearDown() {
        // game is null if a test failed before host(); stop() ends the game thread so it does not
        // outlive the test.
        if (game != null)
            game.stop();
        if (frame != null)
            frame.dispose();
    }

    /**
     * Polls up to 100 times, 50 ms apart, then checks once more; it returns false instead of
     * throwing, so callers wrap it in assertTrue.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    int[] pos(String name) {
        // Uses the applet's own list parser, so the test reads positions exactly as the applet
        // does.
        return game.parseIntList(params.get(name));
    }

    // the centre of a cell, from gamepos, gridwidth and gridheight
    int[] cell(int row, int col) {
        int w = Integer.parseInt(params.get("gridwidth"));
        int h = Integer.parseInt(params.get("gridheight"));
        // For example, cell(3, 5) is (x0 + 5w + w/2, y0 + 3h + h/2), with (x0, y0) from gamepos.
        return new int[] { pos("gamepos")[0] + col * w + w / 2, pos("gamepos")[1] + row * h + h / 2 };
    }

    void click(int[] at) {
        // The pointer moves first, as a real one would, so any state kept from mouseMove matches
        // the point that is pressed.
        game.mouseMove(null, at[0], at[1]);
        game.mouseDown(null, at[0], at[1]);
    }

    // the colour last painted at (x, y)
    int rgb(int x, int y) {
        // The mask drops alpha; the cast expects the offscreen buffer to be a BufferedImage.
        return ((BufferedImage) game.offscreenImage).getRGB(x, y) & 0xffffff;
    }

    // true once the game thread has painted 'rgb' at (x, y)
    boolean paints(int x, int y, int rgb) throws InterruptedException {
        return waitFor(() -> rgb(x, y) == rgb);
    }

    // one string a row: '.' empty, '0' me, '1' foe
    void lay(String... rows) {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                game.board[r][c] = ".01".indexOf(rows[r].charAt(c)) - 1;
    }

    String[] board() {
        String[] rows = new String[game.rows];
        for (int r = 0; r < game.rows; r++) {
            rows[r] = "";
            for (int c = 0; c < game.cols; c++)
                rows[r] += ".01".charAt(game.board[r][c] + 1);
        }
        return rows;
    }

    @Test
    public void startPaintsBoardCountsButtonAndTitle() throws Exception {
        hostShown();
        // The four middle cells of the starting layout: mine on one diagonal, the computer's on
        // the other.
        int[] middle = cell(3, 3), right = cell(3, 4), below = cell(4, 3), diagonal = cell(4, 4);
        assertTrue(paints(middle[0], middle[1], ME));
        assertTrue(paints(right[0], right[1], FOE));
        assertTrue(paints(below[0], below[1], FOE));
        assertTrue(paints(diagonal[0], diagonal[1], ME));
        assertTrue(paints(pos("mepos")[0] + 5, pos("mepos")[1] + 5, ME));
        assertTrue(paints(pos("foepos")[0] + 5, pos("foepos")[1] + 5, FOE));
        assertTrue(paints(pos("newpos")[0] + 5, pos("newpos")[1] + 10, 0xffffe0));
        assertTrue(paints(pos("titlepos")[0] + 5, pos("titlepos")[1] + 5, 0x1b5e20));
        // the game thread and the host's repaint may be counting at once
        assertTrue(waitFor(() -> game.meCount == 2 && game.foeCount == 2));
        assertEquals("New", game.buttonLabels[0]);
    }

    @Test
    public void imagesNamedNoneAreSkipped() throws Exception {
        hostShown("bgimage", "none", "titleimage", "none");
        // with no background the panel colour is painted over what was drawn before
        int[] corner = cell(0, 0);
        // A stone is drawn and then cleared; seeing the panel colour afterwards shows the cell is
        // repainted from the panel, not left as drawn.
        lay("0");
        assertTrue(paints(corner[0], corner[1], ME));
        lay(".");
        assertTrue(paints(corner[0], corner[1], 0x2e7d32));
        assertTrue(paints(pos("titlepos")[0] + 5, pos("titlepos")[1] + 5, 0x2e7d32));
    }

    // a background that fails to load has no size to tile by: the panel colour is painted instead
    @Test(timeout = 60000)
    public void backgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        hostShown();
        // With the thread stopped, only these paint() calls draw, so pixels can be read right
        // after each one.
        game.stop();
        int[] corner = cell(0, 0);
        lay("0");
        game.paint(game.getGraphics());
        assertEquals(ME, rgb(corner[0], corner[1]));
        // Loading a file that does not exist gives an image with no size.
        game.backgroundImage = game.getImage(game.getDocumentBase(), "missing.gif");
        lay(".");
        game.paint(game.getGraphics());
        assertEquals(0x2e7d32, rgb(corner[0], corner[1]));
    }

    @Test
    public void playerMoveFlipsClosedLineAndPlaysMoveClip() throws Exception {
        host();
        // (3,5) closes the row through the computer's stone at (3,4) against mine at (3,3).
        click(cell(3, 5));
        assertEquals(0, game.board[3][5]);
        assertEquals(0, game.board[3][4]);
        // Only the first clip is checked, since the computer's reply may play more.
        assertEquals("move.au", played.get(0));
    }

    @Test
    public void flipsEveryClosedLineAndNoOpenOne() throws Exception {
        // The row and col overrides give a 4x4 board, as board() shows.
        host("row", "4", "col", "4");
        // (2,2) closes up and up-left; left ends in an empty cell, down and up-right run off the board
        lay("0.0.",
            ".111",
            ".1..",
            "..1.");
        assertTrue(game.findFlips(2, 2));
        // Region holds cells as r * 4 + c: up is (1,2) = 6, then up-left is (1,1) = 5.
        assertEquals("[6, 5]", game.region.toString());
        lay("....",
            ".1..",
            "..1.",
            "....");
        // The diagonal from (0,0) passes (1,1) and (2,2) and ends in the empty (3,3), so nothing
        // closes.
        assertFalse(game.findFlips(0, 0));
    }

    @Test
    public void computerTakesTheCellThatFlipsMost() throws Exception {
        host("row", "4", "col", "4");
        // (2,3) flips two; (0,2), (1,2) and (3,2) flip one each
        lay("10..",
            "....",
            "100.",
            "10..");
        // My stone at (0,3) flips nothing yet is placed; the reply at (2,3) closes row 2 against
        // (2,0), turning (2,1) and (2,2) into its own.
        click(cell(0, 3));
        assertArrayEquals(new String[] { "10.0", "....", "1111", "10.." }, board());
        assertEquals("[move.au, move.au]", played.toString());
    }

    @Test
    public void withNoFlipComputerTakesEmptyCellNearestMiddle() throws Exception {
        host("row", "4", "col", "4");
        lay("....",
            "....",
            "..0.",
            "....");
        click(cell(0, 0));
        // The computer answers at (1,2), next to the middle of the 4x4 board.
        assertArrayEquals(new String[] { "0...", "..1.", "..0.", "...." }, board());
    }

    @Test
    public void clickOnOccupiedCellPlaysErrorClipOnly() throws Exception {
        host();
        String[] before = board();
        // (3,3) holds a stone in the opening layout.
        click(cell(3, 3));
        assertArrayEquals(before, board());
        assertEquals("[error.au]", played.toString());
    }

    @Test
    public void newButtonIsOutlinedRedAndResetsTheGame() throws Exception {
        hostShown();
        String[] start = board();
        int[] button = pos("newpos");
        int[] inside = { button[0] + 25, button[1] + 10 };
        game.mouseMove(null, inside[0], inside[1]);
        // The top edge of the button turns red while the pointer is inside and black once it
        // leaves.
        assertTrue(paints(button[0] + 25, button[1], 0xff0000));
        game.mouseMove(null, 0, 0);
        assertTrue(paints(button[0] + 25, button[1], 0x000000));
        click(cell(3, 5));
        // Counts are refreshed by the game thread, so they are awaited.
        assertTrue(waitFor(() -> game.meCount == 3));
        click(inside);
        assertArrayEquals(start, board());
        assertTrue(waitFor(() -> game.meCount == 2 && game.foeCount == 2));
    }

    @Test
    public void fullBoardShowsResultAndOpensWinLink() throws Exception {
        // The text after the pipe is the target; the link resolves against the document base.
        hostShown("row", "4", "col", "4", "winlink", "won.html|_top");
        lay("0000",
            "0000",
            "0000",
            "001.");
        // This fills the last cell, ending the game with me ahead.
        click(cell(3, 3));
        assertTrue(waitFor(() -> !shown.isEmpty()));
        assertEquals(new URL(WEB.getAbsoluteFile().toURI().toURL(), "won.html") + " _top", shown.get(0));
        assertEquals("You win!", game.resultText);
        // once a game: the game thread passes every 500 ms
        Thread.sleep(1500);
        // A single entry after three passes of the game thread.
        assertEquals(1, shown.size());
    }

    @Test
    public void resultFollowsCountsAndEndedGameTakesNoMove() throws Exception {
        hostShown("row", "4", "col", "4");
        // No click is needed; the game thread finds the full board and sets the result.
        lay("0000", "0000", "0000", "1111");
        assertTrue(waitFor(() -> "You win!".equals(game.resultText)));
        lay("1111", "1111", "1111", "0000");
        assertTrue(waitFor(() -> "You lose!".equals(game.resultText)));
        String[] ended = board();
        click(cell(0, 0));
        assertArrayEquals(ended, board());
        // The ignored click plays no clip, and nothing else has played either.
        assertTrue(played.isEmpty());
        lay("0000", "0000", "1111", "1111");
        assertTrue(waitFor(() -> "A tie!".equals(game.resultText)));
        // winlink and loselink are "none" in the descriptor
        assertTrue(shown.isEmpty());
    }

    boolean copyrightDrawn() {
        // Scans the bottom 20 rows for pure blue.
        for (int y = game.height - 20; y < game.height; y++)
            for (int x = 0; x < game.width; x++)
                if (rgb(x, y) == 0x0000ff)
                    return true;
        return false;
    }

    @Test
    public void unregisteredCopyShowsCopyrightWhileMouseInside() throws Exception {
        hostShown();
        game.mouseEnter(null, 1, 1);
        assertTrue(waitFor(this::copyrightDrawn));
        game.mouseExit(null, 0, 0);
        assertTrue(waitFor(() -> !copyrightDrawn()));
        // Two identical status messages across the enter and the exit.
        assertEquals("[" + COPYRIGHT + ", " + COPYRIGHT + "]", status.toString());
    }

    @Test
    public void nagScreenReplacesGameAndItsClickOpensRegistration() throws Exception {
        hostShown();
        game.stop();
        String[] before = board();
        // A nonzero nagSeconds makes paint() draw the nag screen over the board.
        game.nagSeconds = 20;
        game.paint(game.getGraphics());
        int[] middle = cell(3, 3);
        assertEquals(0x0000ff, rgb(middle[0], middle[1]));
        click(cell(3, 5));
        assertArrayEquals(before, board());
        // The click during the nag leaves the board alone and opens the registration page in a new
        // window.
        assertEquals("[http://www.appletgames.example/cgi-bin/unregistered.cgi?p=Sandwich _blank]", shown.toString());
    }

    @Test
    public void copyStaysUnregisteredWithShippedOrWrongLengthCode() throws Exception {
        assertFalse(host().registered);
        // The second host() call re-reads the descriptor into the same map, then sets a five-digit
        // regcode.
        assertFalse(host("regcode", "12345").registered);
    }
}
