/*
 * Lays out and draws text with inline '#' markup on an MIDP Graphics, either one page at a time
 * with an optional character-by-character typing reveal or as a vertically scrolling block, plus
 * helpers for outlined strings, image-strip digits and small triangles. setText must run first: a
 * counting pass of layoutText measures the text, lines per page and page count are derived from
 * it, and a second pass records where each page after the first begins and which styles are active
 * there. paintPage and paintScrolling then call layoutText in a drawing mode, starting from the
 * recorded row for currentPage. nextPage, advancePage and previousPage move currentPage and
 * lineOffset, and the static palette must be set before any layout since every pass reads its
 * length.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedTextRenderer {
    private Font font;
    private final byte kindNone;
    private final byte kindText;
    private final byte kindImage;
    private final byte kindSpace;
    private final byte kindBreak;
    private final byte modeCount;
    private final byte modeLayout;
    private final byte modePage;
    private final byte modeScroll;
    
    /**
     * Shared by every instance: #c and #s markup index it with a single digit, and highlighted
     * text takes palette[colorIndex]; layoutText reads its length on every call, so it must be set
     * before setText.
     */
    private static int[] palette;
    
    private int width;
    private int height;
    private int lineHeight;
    /**
     * One row per page, six ints each: start index in text, #c colour or -1, underline 1 or -1,
     * highlight 1 or -1, outline inner and outer colours or -1. Row k holds the state at the start
     * of page k+1, so row 0 is never filled and page 1 always starts at character 0 with default
     * styles.
     */
    private int[][] pageLayouts;
    
    /**
     * Exclusive end of the characters layoutText handles; in typing mode it grows by one per page
     * paint, otherwise it is the text length.
     */
    private int parsePos;
    private int originX;
    private int originY;
    /**
     * Advanced once per layoutText call and wrapped at the palette end, so with four palette
     * colours highlighted text cycles 1, 2, 3, 0 across successive paints.
     */
    private int colorIndex;
    /**
     * Counts paintScrolling calls that were not stopped early; movement begins only once it
     * exceeds scrollDelay.
     */
    private int tickCount;
    
    /**
     * Page whose typing reveal was last started; -1 makes the next page paint restart the reveal.
     */
    private byte lastPage;
    public char[] text;
    private boolean typing;
    /**
     * Set by page drawing when the text runs past the page's last line, which isAtEnd treats like
     * a finished reveal.
     */
    private boolean overflowed;
    private boolean scrollDone;
    private int charWidth;
    private int linesPerPage;
    private int pageTotal;
    
    /**
     * First line of the current page, moved by whole pages; only the paging methods and getters
     * use it, while drawing goes by currentPage.
     */
    private int lineOffset;
    private int currentPage;   
    /**
     * Vertical shift added to originY by paintScrolling; negative values move the text up.
     */
    private int scrollOffset;
    private int lineCount;  
    
    public static void setPalette(int[] a) {
        palette = a;
    }
    
    public void clearPalette() {
        if(palette != null) {
            palette = null;
        }
    }
    
    /**
     * A charWidth or lineHeight of zero is replaced by a measurement of the chosen font: the width
     * of the escaped character below, and the font height. Every non-ASCII character then advances
     * by this fixed charWidth.
     */
    public PagedTextRenderer(Font f, int charWidth, int lineHeight) {
    
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.charWidth = 0;
        this.lineHeight = 0;
        this.kindNone = 0;
        this.kindText = 1;
        this.kindImage = 2;
        this.kindSpace = 3;
        this.kindBreak = 4;
        this.modeCount = 0;
        this.modeLayout = 1;
        this.modePage = 2;
        this.modeScroll = 3;
        
        this.lineCount = 0;
        this.lineOffset = 0;
        this.linesPerPage = 0;
        this.pageTotal = 0;
        this.currentPage = 0;
        this.colorIndex = 0;
        this.tickCount = 0;
        this.scrollOffset = 0;
        this.typing = false;
        this.parsePos = 0;
        this.lastPage = -1;
        this.overflowed = false;
        
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.scrollDone = false;
   
        
        if(f != null) {
            this.font = f;
        }
        
        if(charWidth == 0) {
            charWidth = this.font.charWidth('\u56fd');
        }
        
        if(lineHeight == 0) {
            lineHeight = this.font.getHeight();
        }    
        
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        
    }
    
    /**
     * Drops the page table and the text; setText must run again before painting, and both paint
     * methods return early while text is null.
     */
    public void release() {
        
        if(this.pageLayouts != null) {
            
            for(int c = 0; c < this.pageLayouts.length; c++) {
                if(this.pageLayouts[c] != null) {
                    this.pageLayouts[c] = null;
                }
            }
            this.pageLayouts = null;
        }   
        this.text = null;
    }
    
    /**
     * Requires the palette to be set and height to be at least lineHeight, since linesPerPage
     * becomes a divisor.
     */
    public void setText(String text, int x, int y, int width, int height, boolean typing, int scrollY) {
                     
        this.text = text.toCharArray();          
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
        this.typing = typing;
        
        // The counting pass draws nothing and returns how many lines the whole text wraps to,
        // counting from 1.
        lineCount = (short) (layoutText(null, x, y, width, height, 0, modeCount));
        linesPerPage = (short) (height / lineHeight);
        // Ceiling division: 12 lines at 5 per page give 2 full pages plus 2 leftover lines, so 3
        // pages.
        pageTotal = (short) (lineCount / linesPerPage);
        pageTotal += ((lineCount % linesPerPage) != 0) ? 1 : 0;       
        currentPage = 1;       
        lineOffset = 0;
        this.pageLayouts = null;
        this.pageLayouts = new int[pageTotal][6];
        
        // Every field starts as -1 so rows the layout pass never reaches read as no colour and no
        // style.
        for(int d = 0; d < pageLayouts.length; d++) {
            pageLayouts[d][0] = -1;
            pageLayouts[d][1] = -1;
            pageLayouts[d][2] = -1;
            pageLayouts[d][3] = -1;
            pageLayouts[d][4] = -1;
            pageLayouts[d][5] = -1;
        }
        // The page pass fills rows from 1 onwards and reads linesPerPage and the fresh table, so
        // it has to follow both.
        layoutText(null, x, y, width, height, 0, modeLayout);       

        this.tickCount = 0;
        // scrollY becomes the starting shift for paintScrolling, and parsePos 0 makes a typing
        // reveal start from nothing.
        this.scrollOffset = scrollY;
        this.scrollDone = false;
        this.parsePos = 0;
    }
     
    /**
     * Draws only the current page; with typing on, each call shows one more character, so repeated
     * calls type the page out.
     */
    public void paintPage(Graphics g, int color) {                          
   
        if(this.text == null) {
            return;
        }  
        if(this.pageLayouts == null) {
            return;
        }
        layoutText(g, this.originX, this.originY, this.width, this.height, color, modePage);

    }
    
    /**
     * Draws the current page shifted by scrollOffset inside the text box, then moves the shift
     * once tickCount passes scrollDelay. After scrollDone is set drawing continues but movement
     * stops unless reset is true; reset does not clear scrollDone.
     */
    public void paintScrolling(Graphics g, int color, int scrollSpeed, int scrollDelay, boolean reset) {
    
        if(this.text == null) {
            return;
        }  
        if(this.pageLayouts == null) {
            return;
        }

        g.setClip(this.originX, this.originY, this.width, this.height);
        layoutText(g, this.originX, this.originY + this.scrollOffset, this.width, this.height, color, modeScroll);
        // The clip is then set to a fixed rectangle at the origin, not restored to what it was
        // before.
        g.setClip(0, 0, 240, 320);
        
        if(!reset && this.scrollDone){
            return;
        }
        
        if(scrollSpeed != 0) {
                                   
            if(this.tickCount > scrollDelay) {
                this.scrollOffset += scrollSpeed;                             
                
                // Text shorter than a page moves as one block: going up, once the shift exceeds
                // the text height, as with 3 lines of 12 pixels at offset -37, it is parked below
                // the box and finished; going down past the box bottom, it restarts just above the
                // top.
                if(this.lineCount < this.linesPerPage) {
                
                    if(this.scrollOffset <= 0 && abs(this.scrollOffset) > (this.lineCount * this.lineHeight)) {
                        this.scrollOffset = this.height;
                        this.scrollDone = true;                   
                    }
                    else if(this.scrollOffset >= 0 && this.scrollOffset > this.height) {                 
                        this.scrollOffset = -(this.lineCount * this.lineHeight);
                    }
                }
                else {
                
                    // Longer text scrolls a page at a time. The test adds scrollSpeed to an offset
                    // that already includes it, so with 5 lines of 12 pixels and speed -2 the page
                    // turns at offset -59, since -61 is below -60. Past the last page it returns
                    // to page 1, parked at the box bottom, and finishes.
                    if(scrollSpeed < 0 && (this.scrollOffset + scrollSpeed < -(this.linesPerPage * this.lineHeight))) {
                        this.scrollOffset = 0;                 
                        this.currentPage++;                 
                        if(this.currentPage > this.pageTotal) {
                            this.currentPage = 1;
                            this.scrollOffset = (short) this.height;
                            this.scrollDone = true;
                        }
                    }
                    else if(scrollSpeed > 0 && this.scrollOffset + scrollSpeed > this.height) {
                        // Going down, the offset wraps to minus the whole text height, not one
                        // page height.
                        this.scrollOffset = -(this.lineCount * this.lineHeight);
                    }
                }
            }                            
        }
        this.tickCount++;
    }

    /**
     * Paints the outline colour at the four one-pixel neighbours, then the fill on top, leaving
     * the fill colour set on g.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int colFill, int colLine, int anchor) {
                                
        int[][] offsets = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
                  
        g.setColor(colLine);
        
        for(int a = 0; a < offsets.length; a++) {
           g.drawString(text, x + offsets[a][0], y + offsets[a][1], anchor);
        }
        g.setColor(colFill);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws number right-aligned in count slots from a strip image whose digit k sits at k*digitW.
     * Slot d from the right is placed at x+(count-1-d)*digitW-d, so slots are digitW+1 apart:
     * count 3 and digitW 8 give x+16, x+7 and x-2. The clip stays at the last slot's window.
     */
    public static void drawImageNumber(Graphics g, Image numberImage, int number, int x, int y, int digitW, int digitH, int count, boolean pad) {
        
        byte digit = 0;       
        int divisor = 1;
        
        for(int d = 0; d < count; d++) {
                                            
            // Slots above the number's magnitude keep digit 0: 305 in four slots gives 5, 0, 3, 0.
            if(number >= divisor) {
                digit = (byte) ((number / divisor) % 10);
            }            
              
            // Padding draws every slot, showing 0305 for that example; otherwise leading zeros are
            // skipped, and a number of 0 still shows one 0 in the rightmost slot.
            if(pad == true) {
                g.setClip(x + ((count - 1 - d) * digitW) - d, y, digitW, digitH);
                // Shifting the image left by digit*digitW brings that digit's glyph under the clip
                // window.
                g.drawImage(numberImage, x + ((count - 1 - d) * digitW) - (digit * digitW) - d, y, 0);
            }                            
             else {           
                 if((divisor <= number) || ((number == 0) && d == 0)) {
                    g.setClip(x + ((count - 1 - d) * digitW) - d, y, digitW, digitH);
                    g.drawImage(numberImage, x + ((count - 1 - d) * digitW) - (digit * digitW) - d, y, 0);
                 }
            }
            
            divisor *= 10;
            digit = 0;
        }
    }

    public int getLineCount() {
        return this.lineCount;
    }
    public int getLineOffset() {
        return this.lineOffset;
    }
    public int getLinesPerPage() {
        return this.linesPerPage;
    }
    public int getPageTotal() {
        return this.pageTotal;
    }
    public int getCurrentPage() {
        return this.currentPage;
    }   
    public int getScrollOffset() {
        return this.scrollOffset;
    }
    /**
     * True while more lines follow the current page: 12 lines, 5 per page and offset 5 give 10 <
     * 12.
     */
    public boolean hasNextPage() {     
        if(this.lineOffset + this.linesPerPage < this.lineCount) {
            return true;
        }
        return false;
    }
    public boolean hasPreviousPage() {
        if(this.lineOffset > 0) {
            return true;
        }
        return false;
    }    
    /**
     * While a reveal is still running, the first call shows the whole page at once; once it is
     * shown, the call turns the page, and from the last page it wraps to page 1.
     */
    public void nextPage() {
    
        if(isAtEnd()) {
            if(this.lineOffset + this.linesPerPage < this.lineCount) {
                this.lineOffset += this.linesPerPage;
                this.currentPage++;
            }
            else {
                this.lineOffset = 0;
                this.currentPage = 1;
            }
        }
        else {
            skipToEnd();
        }
        
    }
    /**
     * Works like nextPage but returns true instead of wrapping when the fully shown page is the
     * last one, and false in every other case.
     */
    public boolean advancePage() {   
    
        if(isAtEnd()) {
            if(this.lineOffset + this.linesPerPage < this.lineCount) {
                this.lineOffset += this.linesPerPage;
                this.currentPage++;
            }
            else {
                return true;          
            }
        }
        else {
            skipToEnd();
        }
        return false;  
    }    
    public void previousPage() {
    
        if(this.lineOffset > 0) {       
        
            this.lineOffset -= this.linesPerPage;        
            this.currentPage--;  
            
        }
        else if(this.lineOffset == 0) {
        
            this.lineOffset = (short) ((this.lineCount / this.linesPerPage) * this.linesPerPage);
            this.currentPage = this.pageTotal;
        
            if(this.lineCount % this.linesPerPage == 0) {
                this.lineOffset -= this.linesPerPage;
            }
        }    
    }    

    public void setTyping(boolean typing) {
        // Clearing lastPage makes the next page paint restart the reveal of the current page when
        // typing is on.
        this.typing = typing;
        this.lastPage = -1;
    }

    public boolean isTyping() {
        return this.typing;
    }
    
    /**
     * True once the reveal reached the text end or page drawing stopped past the page's last line;
     * it reads the text length, so text must be set.
     */
    public boolean isAtEnd() {
        if(this.parsePos == this.text.length) {
            return true;
        } 
             
        return this.overflowed;
    }
        
    /**
     * Makes the next paint lay out everything up to the page end at once.
     */
    public void skipToEnd() {
        this.parsePos = this.text.length;
    }

    public boolean isScrollDone() {
        return this.scrollDone;
    }

    public void finishScroll() {
        this.scrollDone = true;
    }
    
    /**
     * Fills rows of width 2*line+1 centred on x+size, from a single pixel at row y to the full
     * base at y+size, strokes each row's end pixels and the whole base, then resets the clip to
     * the fixed rectangle.
     */
    public void drawTriangleDown(Graphics g, int x, int y, int colorFill, int colorStroke, int size) {
        g.setClip(x, y, (size * 2) + 1, size + 1);
        for(int line = 0; line <= size; line++) {
        
            g.setColor(colorFill);
            g.drawLine(x - line + size, y + line , x + line + size, y + line);
            g.setColor(colorStroke);
            g.drawLine(x - line + size, y + line , x - line + size, y + line);
            g.drawLine(x + line + size, y + line , x + line + size, y + line);
            if(line == size) {
                g.drawLine(x - line + size, y + line , x + line + size, y + line);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Same rows mirrored vertically: a single pixel at y+size and the full base along y.
     */
    public void drawTriangleUp(Graphics g, int x, int y, int colorFill, int colorStroke, int size) {
        g.setClip(x, y, (size * 2) + 1, size + 1);
        for(int line = 0; line <= size; line++) {
        
            g.setColor(colorFill);
            g.drawLine(x - line + size, y - line + size, x + line + size, y - line + size);
            g.setColor(colorStroke);
            g.drawLine(x - line + size, y - line + size, x - line + size, y - line + size);
            g.drawLine(x + line + size, y - line + size, x + line + size, y - line + size);
            if(line == size) {
                g.drawLine(x - line + size, y - line + size, x + line + size, y - line + size);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Uses columns instead of rows: apex pixel at column x, full edge at column x+size; the clip
     * set here is left in place.
     */
    public void drawTriangleLeft(Graphics g, int x, int y, int colorFill, int colorStroke, int size) {
    
        g.setClip(x, y, size + 1, (size * 2) + 1);
        for(int line = 0; line <= size; line++) {
        
            g.setColor(colorFill);
            g.drawLine(x + line , y + line + size, x + line , y - line + size);
            g.setColor(colorStroke);
            g.drawLine(x + line , y + line + size, x + line , y + line + size);
            g.drawLine(x + line , y - line + size, x + line , y - line + size);
            if(line == size) {
                g.drawLine(x + line , y + line + size, x + line , y - line + size);
            }
        }
    }
    
    /**
     * Mirror of the left form: apex at column x+size, full edge at column x; the clip is again
     * left in place.
     */
    public void drawTriangleRight(Graphics g, int x, int y, int colorFill, int colorStroke, int size) {
    
        g.setClip(x, y, size + 1, (size * 2) + 1);
        for(int line = 0; line <= size; line++) {
        
            g.setColor(colorFill);
            g.drawLine(x - line + size , y + line + size, x - line + size , y - line + size);
            g.setColor(colorStroke);
            g.drawLine(x - line + size , y + line + size, x - line + size , y + line + size);
            g.drawLine(x - line + size , y - line + size, x - line + size , y - line + size);
            if(line == size) {
                g.drawLine(x - line + size , y + line + size, x - line + size , y - line + size);
            }
        }
    }
    
    private int abs(int a) {
        return (a >= 0) ? a : -a;
    }
    
    // mode: 0 counts lines, 1 records where each page starts, 2 draws the current page, 3 draws the scrolled text
    private int layoutText(Graphics g, int x, int y, int width, int height, int colorDefault, int mode) {
           
        if(g != null) {
            g.setFont(this.font);
        }
        if(g != null) {
            g.setColor(colorDefault);
        }
        // This local count starts at 1 on every call, so in page and scroll modes it counts lines
        // of the current page only; the field of the same name is not changed here.
        int lineCount = 1;
        String wordBuffer = "";   
        int wrapOffset = 0;    
        byte pageIndex = 1;
        int pagePos = 0;        
        
        boolean underline = false;
        boolean highlight = false;
        boolean outlined = false;
                    
        int codeColor = -1;
        int innerColor = 0;
        int outerColor = 0;
                        
        // Each paint and each setText pass moves highlighted text on to the next palette colour.
        this.colorIndex++;
        this.colorIndex = (this.colorIndex > this.palette.length - 1) ? 0 : this.colorIndex;       
        
        // Reset on every call so overflow reflects only the latest page paint.
        this.overflowed = false;
        
        // In mode 2 with typing on, each call reveals one more character, so repeated paints type
        // the page out. Coming back to page 1 restarts the reveal from 0. Every other case lays
        // out the whole text at once.
        if(mode == modePage) {
            if(this.typing) {
             
                // Page 1 restarts from 0 only when it is reached; later paints of page 1 keep
                // growing parsePos by one.
                if(this.currentPage == 1 && this.lastPage != this.currentPage) {
                    this.lastPage = (byte) this.currentPage;
                    this.parsePos = 0;
                }
                if(this.parsePos < this.text.length) {
                    this.parsePos++;
                }
            } 
            else {
                this.parsePos = this.text.length;
            }
        }
        else {
            this.parsePos = this.text.length;
        }
        
        pagePos = 0;           
        
        if(mode == modePage || mode == modeScroll) {       
            // Later pages resume from their recorded start and restore the colour and styles
            // active there, so markup earlier in the text is not read again.
            if(this.currentPage > 1) {
                
                pageIndex = (byte) (this.currentPage - 1);
                pagePos = this.pageLayouts[pageIndex][0];
                
                // On the first paint of a later page while typing, the reveal starts at that
                // page's start rather than at 0.
                if(this.typing && this.lastPage != this.currentPage) {
                    this.lastPage = (byte) this.currentPage;
                    this.parsePos = pagePos;
                }
                if(this.pageLayouts[pageIndex][1] != -1) {
                    g.setColor(this.pageLayouts[pageIndex][1]);
                }
                if(this.pageLayouts[pageIndex][2] == 1) {
                    underline = true;
                }
                if(this.pageLayouts[pageIndex][3] == 1) {
                    highlight = true;
                }
                if(this.pageLayouts[pageIndex][4] != -1) {
                
                    outlined = true;
                    innerColor = this.pageLayouts[pageIndex][4];
                    outerColor = this.pageLayouts[pageIndex][5];
                }
            }
        }
        
        // Only characters from the page start up to parsePos are handled, which bounds what a
        // typing reveal shows.
        for(int a = pagePos; a < this.parsePos; a++) {
        
            if(this.text[a] == '#') {     
                
                char code = this.text[a + 1];

                // #cN takes N as one decimal digit, so palette entries 0 to 9 are reachable;
                // codeColor keeps it for #b and for page rows.
                if(code == 'c') {       
                    if(g != null) {
                        g.setColor(this.palette[Integer.parseInt("" + text[a + 2])]);
                    }    
                    codeColor = this.palette[Integer.parseInt("" + text[a + 2])];
                    a += 2;
                    continue;
                }
                else if(code == 'u') {              
                    underline = !underline;                             
                    a++;
                    continue;
                }     
                else if(code == 'b') {              
                    highlight = !highlight;
                    // Turning the highlight off restores the last #c colour, or the default
                    // colour when there was none, because palette[colorIndex] replaced it while
                    // the highlight was on.
                    if(!highlight && g != null) {                        
                        g.setColor((codeColor == -1) ? colorDefault : codeColor);
                    }
                    a++;
                    continue;
                }
                else if(code == 's') {              
                    // #sIO starts an outline with inner palette[I] and outer palette[O] and skips
                    // four characters; the next #s ends it and skips only two.
                    if(!outlined) {
                        outlined = true;
                        innerColor = this.palette[Integer.parseInt("" + this.text[a + 2])];
                        outerColor = this.palette[Integer.parseInt("" + this.text[a + 3])];
                        a += 3;
                    }
                    else {
                        outlined = false;
                        if(g != null) {
                            g.setColor(colorDefault);
                        }
                        a++;
                    }
                    continue;
                }
                else if(code == 'n') {
                
                    // #n resets the colour and all three styles.
                    if(g != null) {
                        g.setColor(colorDefault);
                    }
                    
                    underline = false;
                    outlined = false;
                    highlight = false;

                    if(mode == modeLayout) {
                        // A reset during the page pass clears the rows of pages not reached yet; the
                        // starts recorded so far stay.
                        for(int c = pageIndex; c < this.pageLayouts.length; c++) {
                            this.pageLayouts[c][0] = -1;
                            this.pageLayouts[c][1] = -1;
                            this.pageLayouts[c][2] = -1;
                            this.pageLayouts[c][3] = -1;
                            this.pageLayouts[c][4] = -1;
                            this.pageLayouts[c][5] = -1;
                        }
                    }
                    a++;
                    continue;
                }
                else if(code == 't') {
                    // #t indents by one charWidth without drawing anything.
                    wrapOffset += this.charWidth;
                    a++;
                    continue;
                }
                else if(code == 'r') {                                   
                    
                    // #r forces a line break, followed by the same page bookkeeping as a wrap.
                    wrapOffset = 0;                    
                    y += this.lineHeight;                   
                    lineCount++;                    
               
                    if(mode == modeLayout && (lineCount % this.linesPerPage == 1)) {
                       
                        this.pageLayouts[pageIndex][0] = a + 2;   
                        this.pageLayouts[pageIndex][1] = codeColor;
                        this.pageLayouts[pageIndex][2] = (underline != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][3] = (highlight != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][4] = (outlined != false) ? innerColor : -1;
                        this.pageLayouts[pageIndex][5] = (outlined != false) ? outerColor : -1;

                        pageIndex++;
                    }
                    else if(mode == modePage && lineCount > linesPerPage) {
                        this.overflowed = true;
                        return lineCount;
                    }
                    else if(mode == modeScroll && y > this.originY + this.height) {
                        return lineCount;
                    }
                    a++;
                    continue;
                }                               
            }
            
            if(a > this.text.length - 1) {
                return lineCount;
            }                 
            
            // ASCII runs are laid out as whole words, and every other character is laid out alone.
            if(this.text[a] < 0x7f) { 
            
                wordBuffer = "";               
                
                int j = 0;               
                
                // A word runs to the next space or non-ASCII character. A non-ASCII stop steps j
                // back so the outer loop's increment lands on it; a space is consumed and never
                // drawn, leaving only the one-pixel gap between words.
                for(j = a; j < this.text.length; j++) {
                
                    if(this.text[j] < 0x7f && this.text[j] != ' ') {
                        wordBuffer += this.text[j];
                    }
                    else {
                        if(this.text[j] >= 0x7f) {
                            j--;
                        }
                        break;
                    }
                }
                
                // Wraps when the word plus a one-pixel gap would pass the box: width 100, offset
                // 80 and a 25-pixel word give 106, so the word moves down a line. A word wider
                // than the box is still drawn on its line.
                if(x + wrapOffset + font.stringWidth(wordBuffer) + 1 > x + width) { 
            
                    wrapOffset = 0;
                                
                    y += this.lineHeight;                   
                    lineCount++;                    
                    
                    if(mode == modeLayout && (lineCount % this.linesPerPage == 1)) {                       
                                            
                        this.pageLayouts[pageIndex][0] = a;     
                        this.pageLayouts[pageIndex][1] = codeColor;
                        this.pageLayouts[pageIndex][2] = (underline != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][3] = (highlight != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][4] = (outlined != false) ? innerColor : -1;
                        this.pageLayouts[pageIndex][5] = (outlined != false) ? outerColor : -1;

                        pageIndex++;
                    }
                    else if(mode == modePage && lineCount > linesPerPage) {   
                                               
                        this.overflowed = true;
                        return lineCount;
                    }                    
                    else if(mode == modeScroll && y > this.originY + this.height) {
                        return lineCount;
                    }
                }    
                
                // Highlight replaces the current colour with the cycling palette colour for this
                // word.
                if(g != null && highlight) {
                    g.setColor(palette[colorIndex]);
                }
                if(g != null && outlined) {
                    // After the outline, the plain drawString below draws the word again in the
                    // colour the outline left set, the inner colour.
                    drawOutlinedString(g, wordBuffer, x + wrapOffset, y, innerColor, outerColor, 0);
                }    
                if(g != null) {
                    g.drawString(wordBuffer, x + wrapOffset, y, 0);
                }
                if(g != null && underline) {
                    // The underline sits on the last pixel row of the line.
                    g.drawLine(x + wrapOffset, y + this.lineHeight - 1, x + wrapOffset + font.stringWidth(wordBuffer), y + this.lineHeight - 1);
                }
                                         
                wrapOffset += font.stringWidth(wordBuffer) + 1;
                // a stays on the word's first character until here, so a page that starts with
                // this word records where the word starts.
                a = j;
            }
            else { 
                
                String sChar = "" + this.text[a];            
           
                // Each non-ASCII character takes charWidth plus a one-pixel gap, whatever its real
                // width.
                if(x + wrapOffset + this.charWidth + 1 > x + width) {
                    wrapOffset = 0;
                    y += this.lineHeight;                   
                    lineCount++;
                    if(mode == modeLayout && (lineCount % this.linesPerPage == 1)) {

                        this.pageLayouts[pageIndex][0] = a;
                        this.pageLayouts[pageIndex][1] = codeColor;
                        this.pageLayouts[pageIndex][2] = (underline != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][3] = (highlight != false) ? 1 : -1;
                        this.pageLayouts[pageIndex][4] = (outlined != false) ? innerColor : -1;
                        this.pageLayouts[pageIndex][5] = (outlined != false) ? outerColor : -1;   

                        pageIndex++;
                    }
                    else if(mode == modePage && lineCount > linesPerPage) {                            

                        this.overflowed = true;
                        return lineCount;
                    }   
                    else if(mode == modeScroll && y > this.originY + this.height) {
                        return lineCount;
                    }
                }  

                if(g != null && highlight) {
                    g.setColor(palette[colorIndex]);
                }           
                if(g != null && outlined) {
                    drawOutlinedString(g, sChar, x + wrapOffset, y, innerColor, outerColor, 0);
                }               
                    
                if(g != null) {
                    g.drawString(sChar, x + wrapOffset, y, 0);
                }
                if(g != null && underline) {
                    g.drawLine(x + wrapOffset, y + this.lineHeight - 1, x + wrapOffset + this.charWidth, y + this.lineHeight - 1);
                }

                wrapOffset += this.charWidth + 1;
            }     
          
            wordBuffer = "";
        }                  
        
        // Only setText's counting pass uses the returned count.
        return lineCount;
    }  
}
