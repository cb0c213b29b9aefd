/*
 * Plays a piece-flipping board game in a browser applet, with the human as piece 0 and the
 * computer as piece 1 on a board where -1 marks an empty cell. init turns applet parameters into
 * colours, positions, board size, texts and sounds, and start launches a thread whose run loads
 * the images and then repaints every half second, opens a win or lose page once per game and times
 * the nag screen. paint draws everything into an offscreen image and also decides the result by
 * counting pieces, so endState is only as current as the last paint. mouseDown places the player's
 * piece and flips the cells that findFlips and collectLine gather into the shared region vector,
 * then lets computerMove answer with the move that flips the most pieces.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/* Sandwich Game
 *
 * A version of Othello (or Reversi) played against the computer.
 * Unregistered copies periodically show a nag screen.
 */
public class Sandwich extends Applet implements Runnable {
    
    Image backgroundImage;
    Thread gameThread = null;
    int width;
    int height;
    int gridWidth;
    int gridHeight;
    Color panelBg;
    Color panelFg;
    Color buttonBg;
    Color buttonFg;
    /**
     * Only defaults; init overwrites both from the row and col parameters before the board is
     * built.
     */
    int rows = 4;
    int cols = 4;
    
    AudioClip moveClip;
    AudioClip errorClip;
    
    
    
    String moveFile;
    String errorFile;
    String bgImageFile;
    String meImageFile;
    String foeImageFile;
    String titleImageFile;
    
    /**
     * 0 while play continues, 1 for a win, 2 for a loss and 3 for a tie; paint recomputes it each
     * time it runs.
     */
    int endState = 0;
    String winUrl = "";
    String winTarget = "";
    String loseUrl = "";
    String loseTarget = "";
    String newGameText;
    String winText;
    String loseText;
    String tieText;
    
    Image offscreenImage;
    Graphics offscreenGraphics = null;
    /**
     * Index into buttonRects of the button under the mouse, or -1; mouseMove sets it and mouseDown
     * reads it to start a new game.
     */
    int hoverButton = -1;
    Rectangle buttonRects[] = new Rectangle[1];
    String buttonLabels[] = { "New" };
    
    boolean mouseInside = false;
    
    Image meImage;
    Image foeImage;
    Image titleImage;
    
    int cellWidth;
    int cellHeight;
    int cellCount;
    /**
     * Last cell chosen by the fallback move in mouseDown; only meaningful right after that search
     * finds an empty cell.
     */
    int bestRow = -1;
    int bestCol = -1;
    
    String resultText = "";
    /**
     * Stops run from opening the win or lose page more than once per game; a new game in mouseDown
     * sets it back to true.
     */
    boolean resultPending = true;
    
    /**
     * Indexed [row][col] with -1 empty, 0 the player and 1 the computer; allocated in init once
     * rows and cols are known.
     */
    int board[][];
    /**
     * Scratch list of cells to flip, each an Integer equal to row*cols+col; findFlips and
     * computerMove clear it and collectLine appends to it, so callers must read it before the next
     * search.
     */
    Vector region = new Vector();
    
    /**
     * Recounted from the board by isBoardFull on every paint; the literal 2 only matches the four
     * starting pieces.
     */
    int foeCount = 2;
    int meCount = 2;
    
    int boardX = 0;
    int boardY = 0;
    int meX = 0;
    int meY = 0;
    int foeX = 0;
    int foeY = 0;
    int titleX = 0;
    int titleY = 0;
    /**
     * Seconds left on the nag screen; run sets it and a positive value makes paint and mouseDown
     * show and handle only that screen.
     */
    int nagSeconds = 0;
    
    MediaTracker imageTracker;
    /**
     * When 1, run shows a plain loading message while each optional image loads.
     */
    int loadingMode = 1;
    boolean imagesLoaded = false;
    
    boolean registered = false;
    
    public final void init() {
        super.init();
        
        // Reads the size before resize so the later resize and the offscreen buffer use the size
        // the page gave.
        width = size().width;
        height = size().height;
        
        // check for registration
        checkRegistration();
        
        // get parameters
        bgImageFile = getParameter("bgimage");
        
        titleImageFile = getParameter("titleimage");
        meImageFile = getParameter("meimage");
        foeImageFile = getParameter("foeimage");
        moveFile = getParameter("movefile");
        errorFile = getParameter("errorfile");
        
        // Each colour parameter must hold at least three space-separated integers, for example
        // "255 128 0" gives Color(255, 128, 0); fewer tokens throw an array index exception out of
        // init.
        int i1[] = parseIntList(getParameter("panelbg"));
        panelBg = new Color(i1[0], i1[1], i1[2]);
        
        i1 = parseIntList(getParameter("panelfg"));
        panelFg = new Color(i1[0], i1[1], i1[2]);
        
        i1 = parseIntList(getParameter("buttonbg"));
        buttonBg = new Color(i1[0], i1[1], i1[2]);
        
        i1 = parseIntList(getParameter("buttonfg"));
        buttonFg = new Color(i1[0], i1[1], i1[2]);
        
        i1 = parseIntList(getParameter("newpos"));
        // The new-game button takes its position from the parameter but always has a fixed 50 by
        // 20 size.
        buttonRects[0] = new Rectangle(i1[0], i1[1], 50, 20);
        
        i1 = parseIntList(getParameter("titlepos"));
        titleX = i1[0];
        titleY = i1[1];
        
        i1 = parseIntList(getParameter("gamepos"));
        boardX = i1[0];
        boardY = i1[1];
        
        i1 = parseIntList(getParameter("mepos"));
        meX = i1[0];
        meY = i1[1];
        
        i1 = parseIntList(getParameter("foepos"));
        foeX = i1[0];
        foeY = i1[1];
        
        // Each link parameter is "url|target", for example "win.html|_self" gives winUrl
        // "win.html" and winTarget "_self"; a value without a second piece throws.
        String s1[] = parseStringList(getParameter("winlink").trim());
        winUrl = s1[0];
        winTarget = s1[1];
        
        s1 = parseStringList(getParameter("loselink").trim());
        loseUrl = s1[0];
        loseTarget = s1[1];
        
        // These four values must be plain integers, or new Integer throws NumberFormatException
        // and init stops.
        rows = new Integer(getParameter("row")).intValue();
        cols = new Integer(getParameter("col")).intValue();
        gridWidth = new Integer(getParameter("gridwidth")).intValue();
        gridHeight = new Integer(getParameter("gridheight")).intValue();
        
        newGameText = getParameter("NewGameText"); buttonLabels[0] = newGameText;
        winText = getParameter("WinText");
        loseText = getParameter("LoseText");
        tieText = getParameter("TieText");
        
        moveClip = getAudioClip(getDocumentBase(), moveFile);
        errorClip = getAudioClip(getDocumentBase(), errorFile);
        
        // The board must exist before resetBoard, which writes into it.
        board = new int[rows][cols];
        resetBoard(-1);
        
        cellCount = rows * cols;
        // Cells have the grid size exactly, so board cell (r, c) starts at boardX + c*gridWidth,
        // boardY + r*gridHeight.
        cellWidth = gridWidth; cellHeight = gridHeight;
        
        setBackground(panelBg);
        setForeground(panelFg);
        
        resize(width, height);
    }
    
    /**
     * Polls the tracker every 20 ms; passing true to checkID also starts loading, and the loop
     * ends once the tracker reports every image with that ID done.
     */
    private void waitForImage(int mediaTrackerID) {
        while (!imageTracker.checkID(mediaTrackerID, true)) {
            try { java.lang.Thread.sleep(20); }
            catch (Exception ee) { ; }
        }
    }
    
    /**
     * Shifts each character of s1 back along the 36-symbol alphabet 0-9 then A-Z by the value of
     * the current key character, moving to the next key character after each output. For example,
     * key character '3' (value 3) and input 'C' (index 12) give output '9', because (9 + 3) % 36 =
     * 12. A key character outside 0-9 and A-Z leaves the previous shift in place. Each input
     * character is expected to be a digit or letter, since the inner search only ends on a match
     * among those 36 symbols.
     */
    private String keyedEncode(String s1, String key) {
        String s2 = "";
        int key_idx = 0;
        int key_num = 0;
        char ch1;
        int key_len = key.length();
        s1 = s1.toUpperCase();
        key = key.toUpperCase();
        int s1_idx = 0;
        while (s1_idx < s1.length()) {
            ch1 = key.charAt(key_idx);
            if (ch1 >= '0' && ch1 <= '9')
                key_num = ((int)ch1) - '0';
            else if (ch1 >= 'A' && ch1 <= 'Z')
                key_num = ((int)ch1) - 'A' + 10;
            ch1 = s1.charAt(s1_idx);
            // see if 'ch1' appears after advancing by 'key_num' within the character set
            int i1 = 0;
            int i2;
            while (true) {
                // Wraps past Z back to 0, so index 35 plus a shift of 2 lands on index 1.
                i2 = (i1 + key_num) % 36;
                if (i2 < 10)
                    ch1 = (char)('0' + i2);
                else
                    ch1 = (char)('A' + i2 - 10);
                if (s1.charAt(s1_idx) == ch1) {
                   if (i1 < 10)
                       s2 = s2 + i1;
                   else
                       s2 = s2 + (char)('A' + i1 - 10);
                   // The key position advances and wraps only once a character has been produced.
                   key_idx = (key_idx + 1) % key_len;
                   break;
                }
                i1 = i1 + 1;
            }
            s1_idx = s1_idx + 1;
        }
        return s2;
    }
    
    /**
     * Adds the values of the last binSize letters and digits, letters counting 10 to 35, and skips
     * any other character without counting it. For example, "AB.1" with binSize 2 reads '1' for 1,
     * skips '.', reads 'B' for 11 and stops with 12.
     */
    private int digitSum(String s1, int binSize) {
        int idx1 = s1.length() - 1;
        int i1 = 0;
        int binCount = 0;
        
        // sums the last 'binSize' letters (10-35) and digits (0-9), scanning from the end
        while (idx1 >= 0) {
            if (s1.charAt(idx1) >= 'A' && s1.charAt(idx1) <= 'Z') {
                i1 = i1 + (int)(s1.charAt(idx1) - 'A' + 10);
                binCount++;
            }
            else if (s1.charAt(idx1) >= '0' && s1.charAt(idx1)  <= '9') {
                i1 = i1 + (int)(s1.charAt(idx1) - '0');
                binCount++;
            }
            // this allows us to restrict the useful portion of the string
            if (binCount >= binSize)
                break;
            idx1 = idx1 - 1;
        }
        return i1;
    }
    
    /**
     * Sets registered through one of three checks: a literal custom code, a digit sum of the
     * page's host name, or a 20-character code decoded with keyedEncode and split into numeric
     * fields that are checked against a sum of the host name. It runs from init before any other
     * parameter is read.
     */
    private void checkRegistration() {
        String customCode = "";
        int i1, i2, i3, i4, i5;
        
        String regcode = getParameter("regcode").trim();
        // The host is upper-cased so that digitSum counts its letters, which it only recognises as
        // A to Z.
        String docSite = getDocumentBase().getHost().toUpperCase();
        
        // allow registration variance such as: unique code --or--
        // algorithm based codes

        // UNIQUE CUSTOM CODE
        if (customCode.length() > 5 && customCode.compareTo(regcode) == 0) {
            registered = true;
        }
        // DEFAULT COMPILED CUSTOM ALGORITHM BASED CODE
        else if (digitSum(docSite, 12) == 230) {
            // only verify the document source is valid here
            registered = true;
        }
        // DEFAULT ALGORITHM BASED REGISTRATION CODE
        else if (regcode.length() == 20) {
            regcode = keyedEncode(regcode, "Sandwich");
            // Each slice must decode to digits only, because a letter in any slice makes new
            // Integer throw out of init.
            i1 = new Integer(regcode.substring(0, 2)).intValue();
            i2 = new Integer(regcode.substring(2, 5)).intValue();
            i3 = new Integer(regcode.substring(5, 7)).intValue();
            i3 = new Integer(regcode.substring(7, 10)).intValue();
            i5 = new Integer(regcode.substring(10, 16)).intValue();
            i4 = new Integer(regcode.substring(16, 20)).intValue();
            
            i2 = 0;
            if (docSite.length() > 0)
                i2 = digitSum(docSite, i1);
            else
                i4 = 4444;
            
            // make some code to uniquely check
            i1 = (4444 + (i2 * i3)) % 10000;

            if (236==i3 && i4 == i1)
                registered = true;
        }
        // Writes the host and the decoded code to the console on every start-up.
        System.out.println("proginfo: "+docSite+" "+regcode);
    }
    
    /**
     * Starts at most one game thread; a thread that is already set is left running.
     */
    public final void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    public final void stop() {
        if (gameThread != null) {
            if (gameThread.isAlive())
               gameThread.stop();
        }
        // Clearing the field also ends the loop in run, which keeps going only while the current
        // thread is gameThread.
        gameThread = null;
    }
    
    /**
     * Loads the images once, then loops until stop replaces gameThread. The images are tracked
     * under IDs 0 to 3 and each is waited for in turn, and a value of "none" skips the background
     * or the title.
     */
    public final void run() {
        if (imagesLoaded == false) {
            Graphics g = getGraphics();
            imageTracker = new MediaTracker(this);
            if (bgImageFile.equalsIgnoreCase("none"))
                backgroundImage = null;
            else {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    String message = "Loading \""+bgImageFile+"\"...";
                    g.drawString(message, 4, 29);
                }
                backgroundImage = getImage(getDocumentBase(), bgImageFile);
                imageTracker.addImage(backgroundImage, 0);
                // Blocks until the background image is done, so the images load one after another.
                waitForImage(0);
            }

            if (titleImageFile.equalsIgnoreCase("none"))
                titleImage = null;
            else {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    String message = "Loading \""+titleImageFile+"\"...";
                    g.drawString(message, 4, 29);
                }
                titleImage = getImage(getDocumentBase(), titleImageFile);
                imageTracker.addImage(titleImage, 1);
                waitForImage(1);
            }

            meImage = getImage(getDocumentBase(), meImageFile);
            imageTracker.addImage(meImage, 2);
            waitForImage(2);

            foeImage = getImage(getDocumentBase(), foeImageFile);
            imageTracker.addImage(foeImage, 3);
            waitForImage(3);

            // all images are loaded, so redraw
            resize(width, height);
            repaint();
            // Set only after all four images are done; paint draws nothing of the game until then.
            imagesLoaded = true;
        }

        int passes = 0;
        System.gc();
        Date date1;
        // The loop paints directly into the component's Graphics instead of going through repaint.
        Graphics g = getGraphics();
        while (Thread.currentThread() == gameThread) {
            // passes reaches the reset after 1002 iterations, so at the 500 ms sleep below a
            // collection runs about every eight minutes.
            if (passes++ > 1000) {
                passes = 0;
                System.gc();
            }
            paint(g);
            try {
                java.lang.Thread.sleep(500);
            } catch (java.lang.InterruptedException ie) { }
            
            // Opens the win page once per game; resultPending keeps a later pass from opening it
            // again until a new game starts, and "none" disables it.
            if (endState == 1 && resultPending && winUrl.equalsIgnoreCase("none") == false) {
                try {
                    URL url = new URL(getDocumentBase(), winUrl);
                    getAppletContext().showDocument(url, winTarget);
                }
                catch (Exception e1) { e1.printStackTrace(); }
                resultPending = false;
            }
            if (endState == 2 && resultPending && loseUrl.equalsIgnoreCase("none") == false) {
                try {
                    URL url = new URL(getDocumentBase(), loseUrl);
                    getAppletContext().showDocument(url, loseTarget);
                }
                catch (Exception e1) { e1.printStackTrace(); }
                resultPending = false;
            }
            // paint a nag screen if not registered
            if (!registered) {
                date1 = new Date();
                // show every 5 minutes for up to 20 seconds
                if (((date1.getMinutes() % 5) == 0) && (date1.getSeconds() < 20))
                    nagSeconds = 20 - date1.getSeconds();
                else
                    nagSeconds = 0;
            }
        }
    }
    
    /**
     * Splits on spaces and parses each piece; StringTokenizer drops empty tokens, so "10  20"
     * gives {10, 20}, and a non-numeric piece throws NumberFormatException.
     */
    final int[] parseIntList(String s1) {
        StringTokenizer st1 = new StringTokenizer(s1, " ");
        int i1[] = new int[st1.countTokens()];
        for (int i2 = 0; i2 < i1.length; i2++) {
            i1[i2] = Integer.parseInt(st1.nextToken());
        }
        return i1;
    }
    
    /**
     * Splits on '|' and drops empty pieces, so "a||b" gives two entries, not three.
     */
    final String[] parseStringList(String s1) {
        StringTokenizer st1 = new StringTokenizer(s1, "|");
        String strs[] = new String[st1.countTokens()];
        for (int i2 = 0; i2 < strs.length; i2++) {
            strs[i2] = st1.nextToken();
        }
        return strs;
    }
    
    public final void update(Graphics g) {
        // Skips the default clearing of the background before paint, since paint covers the whole
        // area with the offscreen image.
        paint(g);
    }
    
    public final Dimension preferredSize() {
        return new Dimension(width, height);
    }
    
    /**
     * Fills every cell with fill, then places the four starting pieces around the centre with
     * matching pieces on one diagonal. With an 8 by 8 board, cells (3,3) and (4,4) get 0 and cells
     * (3,4) and (4,3) get 1. The board needs at least two rows and two columns, or rows/2 - 1
     * falls below zero.
     */
    public final void resetBoard(int fill) {
        for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
            for (int colIdx = 0; colIdx < cols; colIdx++) {
                board[rowIdx][colIdx] = fill;
            }
        }
        board[rows / 2][cols / 2] = 0;
        board[rows / 2][cols / 2 - 1] = 1;
        board[rows / 2 - 1][cols / 2] = 1;
        board[rows / 2 - 1][cols / 2 - 1] = 0;
    }
    
    /**
     * Returns whether no cell is empty, and as a side effect recounts meCount and foeCount, which
     * paint then shows beside the pieces.
     */
    public final boolean isBoardFull() {
        boolean blFull = true;
        meCount = 0; foeCount = 0;
        for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
            for (int colIdx = 0; colIdx < cols; colIdx++) {
                if (board[rowIdx][colIdx] == -1)
                    blFull = false;
                else if (board[rowIdx][colIdx] == 0)
                    meCount++;
                else
                    foeCount++;
            }
        }
        return blFull;
    }
    
    /* The applet "paint"s all the content of the whole applet into
     * an offscreen Image... and then just displays it in one shot.
     */
    public final void paint(Graphics g) {
        // The first call only creates the offscreen buffer and returns, so nothing shows until the
        // next paint once the images have loaded.
        int textX = 0;
        int textY = 0;
        
        if (offscreenGraphics == null) {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
            return;
        }
        else if (imagesLoaded == false)
            return;

        if (nagSeconds > 0) {
            int lineY;
            int lineX;
            String lines[] = {"\"Sandwich\"", "by", "www.appletgames.example", "Click to register: "+nagSeconds};
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.fillRect(0, 0, width, height);
            offscreenGraphics.setColor(Color.white);
            // The lines start 30 pixels above the middle; the gap is 16 after the title, 20 after
            // the third line, where the colour turns yellow for the countdown, and 13 after the
            // rest.
            lineY = (height / 2) - 30;
            for (int k = 0; k < lines.length; k++) {
                if (k == 0)
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                lineX = (width - offscreenGraphics.getFontMetrics().stringWidth(lines[k]))/2;
                offscreenGraphics.drawString(lines[k], lineX, lineY);
                if (k == 0)
                    lineY = lineY + 16;
                else if (k == 2) {
                    offscreenGraphics.setColor(Color.yellow);
                    lineY = lineY + 20;
                }
                else
                    lineY = lineY + 13;
            }
            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }
        
        // Tiles the background from the top-left corner; a 100 by 50 image in a 300 by 200 applet
        // gives x positions 0, 100 and 200 and y positions 0, 50, 100 and 150, so 12 tiles.
        if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0) {
            for (int yPos = 0; yPos < height-1; yPos = yPos + backgroundImage.getHeight(this))
                for (int xPos = 0; xPos < width-1; xPos = xPos + backgroundImage.getWidth(this))
                    offscreenGraphics.drawImage(backgroundImage, xPos, yPos, this);
        }
        else {
            offscreenGraphics.setColor(panelBg);
            offscreenGraphics.fillRect(0, 0, width, height);
        }
        
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        offscreenGraphics.setColor(panelBg);
        // Two nested raised borders, one and two pixels in from the edge.
        offscreenGraphics.draw3DRect(0, 0, width-1, height-1, true);
        offscreenGraphics.draw3DRect(1, 1, width-3, height-3, true);
        
        offscreenGraphics.setColor(panelFg);
        offscreenGraphics.drawImage(foeImage, foeX, foeY, this);
        // Each count is drawn 5 pixels right of its icon with its baseline 25 pixels below the
        // icon's top.
        offscreenGraphics.drawString(""+foeCount, foeX+foeImage.getWidth(this)+5, foeY+25);
        offscreenGraphics.drawImage(meImage, meX, meY, this);
        offscreenGraphics.drawString(""+meCount, meX+meImage.getWidth(this)+5, meY+25);

        offscreenGraphics.setColor(buttonFg);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        for (int idx = 0; idx < buttonRects.length; idx++) {
            offscreenGraphics.setColor(buttonBg);
            offscreenGraphics.fillRoundRect(buttonRects[idx].x,
                buttonRects[idx].y,
                buttonRects[idx].width,
                buttonRects[idx].height, 10, 10);
            if (idx == hoverButton)
                offscreenGraphics.setColor(Color.red);
            else
                offscreenGraphics.setColor(buttonFg);
            offscreenGraphics.drawRoundRect(buttonRects[idx].x,
                buttonRects[idx].y,
                buttonRects[idx].width,
                buttonRects[idx].height, 10, 10);
            // Centres the label across the button and puts its baseline 5 pixels below the middle.
            offscreenGraphics.drawString(buttonLabels[idx],
                buttonRects[idx].x+(buttonRects[idx].width-offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[idx]))/2,
                buttonRects[idx].y+buttonRects[idx].height/2+5);
        }
        
        if (titleImage != null)
            offscreenGraphics.drawImage(titleImage, titleX, titleY, this);

        for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
            for (int colIdx = 0; colIdx < cols; colIdx++) {
                // Pieces are centred in their cells; a 30-pixel-wide image in a 40-pixel cell is
                // drawn 5 pixels in from the cell's left edge.
                int cellX = boardX+colIdx*cellWidth;
                int cellY = boardY+rowIdx*cellHeight;
                if (board[rowIdx][colIdx] == 0)
                    offscreenGraphics.drawImage(meImage,
                        cellX+(cellWidth-meImage.getWidth(this))/2,
                        cellY+(cellHeight-meImage.getHeight(this))/2, this);
                else if (board[rowIdx][colIdx] == 1)
                    offscreenGraphics.drawImage(foeImage,
                        cellX+(cellWidth-foeImage.getWidth(this))/2,
                        cellY+(cellHeight-foeImage.getHeight(this))/2, this);
            }
        }
        
        // lets see if the game is over
        if (isBoardFull()) {
            // Only a full board ends the game, and whoever holds more cells wins; equal counts
            // give the tie text.
            if (foeCount > meCount) {
                resultText = loseText;
                endState = 2;
            }
            else if (foeCount < meCount) {
                resultText = winText;
                endState = 1;
            }
            else {
                resultText = tieText;
                endState = 3;
            }
        }
        else {
            // A board that is not full always reads as a game in play, which also clears an old
            // result once a new game starts.
            endState = 0;
            resultText = "";
        }
        
        offscreenGraphics.setColor(panelFg);
        // grid lines
        for (int rowIdx = 0; rowIdx <= rows; rowIdx++)
            offscreenGraphics.drawLine(boardX, rowIdx*cellHeight+boardY, boardX+cols*cellWidth, rowIdx*cellHeight+boardY);
        for (int colIdx = 0; colIdx <= cols; colIdx++)
            offscreenGraphics.drawLine(colIdx*cellWidth+boardX, boardY, colIdx*cellWidth+boardX, boardY+rows*cellHeight);
        
        if (endState > 0) {
            // draw a message to the screen
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
            textX = (width-offscreenGraphics.getFontMetrics().stringWidth(resultText))/2;
            textY = height/2;
            offscreenGraphics.setColor(Color.blue);
            // Drawing the text offset by one pixel in four directions in blue, then in white on
            // top, gives it an outline.
            offscreenGraphics.drawString(resultText, textX, textY-1);
            offscreenGraphics.drawString(resultText, textX, textY+1);
            offscreenGraphics.drawString(resultText, textX-1, textY);
            offscreenGraphics.drawString(resultText, textX+1, textY);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(resultText, textX, textY);
        }

        // The credit line shows only for an unregistered copy, and only while the mouse is over
        // the applet.
        if (registered == false && mouseInside) {
            String copyright = "Sandwich (C) appletgames.example 2006";
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            textX = width-offscreenGraphics.getFontMetrics().stringWidth(copyright)-2-2;
            textY = height-offscreenGraphics.getFontMetrics().getHeight()+6;
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.drawString(copyright, textX, textY-1);
            offscreenGraphics.drawString(copyright, textX, textY+1);
            offscreenGraphics.drawString(copyright, textX-1, textY);
            offscreenGraphics.drawString(copyright, textX+1, textY);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(copyright, textX, textY);
        }
        g.drawImage(offscreenImage, 0, 0, this);
    }
    
    // walks from (row, col) in direction (rowStep, colStep) and adds the opponent pieces
    // to 'region' when they are closed off by one of 'forWhom's pieces
    public final void collectLine(int forWhom, int row, int col, int rowStep, int colStep) {
        // Walks from the first neighbour outward, counting opponent pieces until it reaches an
        // empty cell, which fails the line, or a piece that is not the opponent's, which ends the
        // walk. Only a run of at least one opponent piece closed by such a piece adds its cells;
        // running off the board leaves mine at 0 and adds nothing. For example, forWhom 0 walking
        // right over 1, 1, 0 adds the two cells, while 1, 1 and then the edge adds none.
        int theirs = 0;
        int mine = 0;
        boolean failed = false;
        Vector seq = new Vector();
        for (; row >= 0 && row < rows && col >= 0 && col < cols; row = row+rowStep, col = col+colStep) {
            if (board[row][col] == -1) {
                failed = true;
                break;
            }
            if (board[row][col] != (1-forWhom)) {
                mine++;
                break;
            }
            theirs++;
            seq.addElement(new Integer(row*cols+col));
        }
        if (failed == false && (theirs == 0 || mine != 1))
            failed = true;
        if (failed == false) {
            for (int idx = 0; idx < seq.size(); idx++)
                region.addElement(seq.elementAt(idx));
        }
    }
    
    /**
     * Gathers in region every cell the player (0) would flip by playing at (row, col), checking
     * all eight directions from the neighbouring cells; the return value is true when any cell
     * would flip. mouseDown reads region after this call.
     */
    public final boolean findFlips(int row, int col) {
        region.removeAllElements();
        collectLine(0, row-1, col, -1, 0);
        collectLine(0, row+1, col, 1, 0);
        collectLine(0, row, col-1, 0, -1);
        collectLine(0, row, col+1, 0, 1);
        collectLine(0, row-1, col-1, -1, -1);
        collectLine(0, row-1, col+1, -1, 1);
        collectLine(0, row+1, col-1, 1, -1);
        collectLine(0, row+1, col+1, 1, 1);
        if (region.size() == 0)
            return false;
        return true;
    }
    
    /**
     * Tries every empty cell for the computer (1) and keeps the first one, in row-major order,
     * with the strictly largest number of flips. region is cleared for each cell, so the best set
     * is copied into maxRegion. The method places the piece and flips those cells, and returns
     * false with the board unchanged when no cell flips anything.
     */
    public final boolean computerMove() {
        boolean didMove = true;
        int maxFlips = 0;
        int bestCell = -1;
        Vector maxRegion = new Vector();
        for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
            for (int colIdx = 0; colIdx < cols; colIdx++) {
                if (board[rowIdx][colIdx] == -1) {
                    region.removeAllElements();
                    collectLine(1, rowIdx-1, colIdx, -1, 0);
                    collectLine(1, rowIdx+1, colIdx, 1, 0);
                    collectLine(1, rowIdx, colIdx-1, 0, -1);
                    collectLine(1, rowIdx, colIdx+1, 0, 1);
                    collectLine(1, rowIdx-1, colIdx-1, -1, -1);
                    collectLine(1, rowIdx-1, colIdx+1, -1, 1);
                    collectLine(1, rowIdx+1, colIdx-1, 1, -1);
                    collectLine(1, rowIdx+1, colIdx+1, 1, 1);
                    if (region.size() > maxFlips) {
                        maxFlips = region.size();
                        bestCell = rowIdx*cols+colIdx;
                        maxRegion.removeAllElements();
                        for (int idx = 0; idx < region.size(); idx++) {
                            maxRegion.addElement(region.elementAt(idx));
                        }
                    }
                }
            }
        }
        if (maxRegion.size() > 0) {
            moveClip.play();
            // The cell index is split back with / and %; with 8 columns, index 27 is row 3, column
            // 3.
            board[bestCell/cols][bestCell%cols] = 1;
            for (int idx = 0; idx < maxRegion.size(); idx++) {
                int wallCel = ((Integer)maxRegion.elementAt(idx)).intValue();
                board[wallCel/cols][wallCel%cols] = 1;
            }
        }
        else
            didMove = false;
        return didMove;
    }
    
    /**
     * While the nag shows, a click only opens the registration page. Otherwise the click finds the
     * cell under the pointer; an empty cell takes the player's piece and flips, then the computer
     * replies, and an occupied cell only plays the error sound. The scan stops at once when the
     * game has ended.
     */
    public final boolean mouseDown(java.awt.Event event1, int xPos, int yPos) {
        if (nagSeconds > 0) {
            try {
                URL url = new URL(getDocumentBase(), "http://www.appletgames.example/cgi-bin/unregistered.cgi?p=Sandwich");
                getAppletContext().showDocument(url, "_blank");
            }
            catch (Exception e1) { e1.printStackTrace(); }
            return true;
        }
        int rowIdx = 0;
        int colIdx = 0;
        boolean didMove = false;
        for (int cellIdx = 0; cellIdx < cellCount; cellIdx++) {
            if (endState != 0)
                break;
            colIdx = cellIdx % cols;
            rowIdx = cellIdx / cols;
            int cellX = boardX+colIdx*cellWidth;
            int cellY = boardY+rowIdx*cellHeight;
            // Hit test with half-open ranges; with boardX 10 and cellWidth 40, x = 95 falls in
            // column 2, which covers 90 to 129.
            if (xPos >= cellX && xPos < cellX+cellWidth) {
                if (yPos >= cellY && yPos < cellY+cellHeight) {
                    if (board[rowIdx][colIdx] == -1) {
                        // determine which cels have to be changed before allowing user to move
                        findFlips(rowIdx, colIdx);
                        // The piece is placed after findFlips, because collectLine starts at the
                        // neighbours and never reads the clicked cell.
                        board[rowIdx][colIdx] = 0;
                        moveClip.play();
                        for (int idx = 0; idx < region.size(); idx++) {
                            int wallCel = ((Integer)region.elementAt(idx)).intValue();
                            board[wallCel/cols][wallCel%cols] = 0;
                        }
                        // guy made his move, so lets have the computer move
                        didMove = computerMove();
                        repaint();
                        // endState here still holds the value from the last paint. When the
                        // computer had no flipping move, it places one piece, without flips, on
                        // the empty cell nearest the middle by row plus column distance.
                        if (endState == 0 && didMove == false) {
                            // if the computer couldn't move, get near the middle
                            int rowMid = rows/2; int colMid = cols/2;
                            // rows+cols is larger than any such distance, so any empty cell beats
                            // it; on an 8 by 8 board the middle is (4,4) and even cell (0,0)
                            // scores 8, which is less than 16.
                            int smallestDist = rows+cols;
                            for (int rowIdx2 = 0; rowIdx2 < rows; rowIdx2++) {
                                for (int colIdx2 = 0; colIdx2 < cols; colIdx2++) {
                                    if (board[rowIdx2][colIdx2] == -1 && smallestDist > (Math.abs(rowIdx2-rowMid)+Math.abs(colIdx2-colMid))) {
                                        smallestDist = (Math.abs(rowIdx2-rowMid)+Math.abs(colIdx2-colMid));
                                        bestRow = rowIdx2;
                                        bestCol = colIdx2;
                                    }
                                }
                            }
                            // only when an empty cell was found
                            if (smallestDist < rows+cols)
                                board[bestRow][bestCol] = 1;
                        }
                    }
                    else
                        errorClip.play();
                    break;
                }
            }
        }
        
        // hoverButton comes from the last mouseMove, so a click while the pointer is over the
        // button resets the board, the result flag and the counts.
        if (hoverButton > -1) {
            // Start a new game here
            endState = 0;
            resetBoard(-1);
            resultPending = true;
            meCount = 2;
            foeCount = 2;
        }
        repaint();
        return true;
    }
    
    public final boolean mouseExit(java.awt.Event event1,
                                  int xPos, int yPos)
    {
        // Clearing mouseInside hides the credit line on the next paint; the status bar shows a
        // credit text only for an unregistered copy.
        mouseInside = false;
        if (registered == false)
            showStatus("Sandwich (C) appletgames.example 2006");
        else
            showStatus("");
        repaint();
        return true;
    }
    
    public final boolean mouseEnter(java.awt.Event event1,
                                   int xPos, int yPos)
    {
        // Setting mouseInside lets paint show the credit line for an unregistered copy.
        mouseInside = true;
        if (registered == false)
            showStatus("Sandwich (C) appletgames.example 2006");
        else
            showStatus("");
        repaint();
        return true;
    }
    
    public final boolean mouseMove(java.awt.Event event1,
                                  int xPos, int yPos)
    {
        // Uses Rectangle.inside to find the button under the pointer; it repaints only when one is
        // found, and otherwise the half-second loop in run redraws the hover state.
        hoverButton = -1;
        for (int idx = 0; idx < buttonRects.length; idx++) {
            if (buttonRects[idx].inside(xPos, yPos)) {
                hoverButton = idx;
                break;
            }
        }
        mouseInside = true;
        if (hoverButton > -1)
            repaint();
        return true;
    }
}
