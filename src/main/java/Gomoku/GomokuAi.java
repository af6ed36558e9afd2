/*
 * Plays Gomoku on a 15 by 15 board: move places CX stones for the human, and a background thread
 * answers with C0 stones chosen by a minimax search with cutoffs. move records the stone and
 * checks for a win or a full board. If play continues, it sets thinking, which the run loop polls
 * before it searches, plays its reply and clears the flag again. The shared boardValue is updated
 * incrementally by updateBoardValue after each stone, and the search scores its leaves with it.
 * newGame must run before any move, since it resets the board and builds moveList, the
 * centre-first order in which the search tries empty cells.
 */
package Gomoku;

public class GomokuAi implements Runnable {
    /* Cell types */
    public static final int CEMPTY = 0;
    public static final int CX = 1;
    public static final int C0 = 2;
    
    /**
     * Number of stones in a line needed to win; it also sets the window length in the scoring and
     * victory scans and the size of the value table.
     */
    public static int WINLENGTH = 5;
    
    /**
     * The arrays are sized from these in the constructor, so they only take effect if set before
     * construction.
     */
    public int BOARDWIDTH = 15;
    public int BOARDHEIGHT = 15;
    
    /**
     * Search depth that run passes to alphaBetaSearch.
     */
    public int plys = 1;
    /**
     * Indexed [row][column], each cell holding CEMPTY, CX or C0.
     */
    public int[][] gameBoard;
    /**
     * One entry per cell, {row*BOARDWIDTH+column, owner}, ordered by initMoveList from the centre
     * outwards; the owner column is kept in step with gameBoard so the search can skip taken
     * cells.
     */
    private int[][] moveList;
    /**
     * Scratch linked list used only by initMoveList: row 0 holds each node's centre-distance
     * score, row 1 the index of the next node, with node 0 as the head and 0 as the end marker.
     */
    private int[][] moveValue;
    /**
     * Score of a five-cell window by how many stones of one colour it holds, filled by
     * initMoveList as 0, 1, 11, 111, 1111, 11111.
     */
    private int[] value;
    
    public int player = CX;
    private int otherPlayer;
    
    /**
     * Running evaluation of the position; positive favours CX and negative favours C0.
     */
    private int boardValue = 0;
    /**
     * Number of leaf positions evaluated in the current search, reset by run.
     */
    private int moveCount = 0;
    
    private GomokuCanvas canvas;
    /**
     * Index into moveList of the best move found by the top level of alphaBetaSearch.
     */
    private int bestMoveIndex;
    public int winner = 0;
    
    /**
     * Count of empty cells left; it reaches 0 when the board is full.
     */
    private int totalMoves;
    
    public Thread thinkThread;
    /**
     * Hand-off flag: move sets it to wake the search thread, and run clears it after replying.
     */
    public volatile boolean thinking = false;
    /**
     * Polled by every wait loop in run so that the thread can return.
     */
    public volatile boolean exitMIDlet = false;
    
    public GomokuAi(GomokuCanvas canvas) {
        gameBoard = new int[BOARDHEIGHT][BOARDWIDTH];
        moveList = new int[BOARDWIDTH*BOARDHEIGHT][2];
        moveValue = new int[2][BOARDWIDTH*BOARDHEIGHT+1];
        value = new int[WINLENGTH+1];
        
        // The thread starts before canvas is assigned; run reads canvas only after thinking
        // becomes true, which happens only through move.
        thinkThread = new Thread(this);
        thinkThread.start();
        this.canvas = canvas;
    }
    
    /* 
     * Try to make a move for the player on the cell Y, X (ROW, COLUMN) 
     */
    public void move(int Y, int X) {
        // move always places a CX stone; the thread always plays C0.
        player = CX;
        // Linear cell index, matching the encoding in moveList, e.g. row 2, column 3 gives 2*15+3
        // = 33.
        int cell = Y * BOARDWIDTH + X;
        
        // An occupied cell is ignored without using up a turn.
        if (gameBoard[Y][X] != CEMPTY) 
            return;
        
        gameBoard[Y][X] = player;
        
        // Update move list
        for (int i=0; i<BOARDWIDTH * BOARDHEIGHT; i++) {
            // moveList holds each cell exactly once, so one entry matches; marking it keeps the
            // search from trying this cell.
            if (moveList[i][0] == cell) {
                moveList[i][1] = player;
                break;
            }
        }
        
		// Update screen
        canvas.waitForRepaint = true;
        canvas.repaint();
        
        // Check for victory
        winner = victoryCheck();
        // The evaluation is updated and the search woken only if the board still has an empty cell
        // and nobody has won, so the search always finds a legal reply.
        totalMoves -= 1;
        if (totalMoves != 0 && winner == CEMPTY) {
            updateBoardValue(Y, X);
            thinking = true;
        } else {
            // Game over is set whenever the game ends, whether by a win or a full board.
            canvas.midlet.mode = Gomoku_2.MODEGAMEOVER;
            canvas.repaint();
        }
        
        return;
    }
    
    /**
     * Puts a saved stone back on (Y, X) after newGame, keeping moveList, totalMoves and boardValue
     * as if it had been played; an empty cell changes nothing.
     */
    public void setStone(int Y, int X, int stone) {
        if (stone == CEMPTY) return;
        gameBoard[Y][X] = stone;
        for (int i=0; i<BOARDWIDTH * BOARDHEIGHT; i++)
            if (moveList[i][0] == Y * BOARDWIDTH + X) moveList[i][1] = stone;
        totalMoves -= 1;
        updateBoardValue(Y, X);
    }
    
    public int abs (int x) {
        if (x>0) return x;
        else return -x;
    }
    
    /**
     * Adds to boardValue the change caused by the stone just placed at (Y, X), looking only at the
     * five-cell windows through that cell in four directions; it must be called after the stone is
     * on gameBoard.
     */
    private void updateBoardValue(int Y, int X) {
        int v = 0;
        int e = WINLENGTH-1;
        int player = gameBoard[Y][X];
        int pcnt, ocnt;
        
        // vertical
        for (int i = Y-e; i<=Y; i++) {
			// Check lowest allowed
            if (i<0) continue;
            // Check highest allowed
            if (i+e>=BOARDWIDTH) continue;
            // i is the top row of the window; windows that would run off the board are skipped.
            pcnt = 0;
            ocnt = 0;
            for (int j=i; j<=i+e; j++) {
                // The new stone itself is left out of pcnt, so pcnt counts the mover's stones that
                // were already in the window.
                if (gameBoard[j][X] == player) {
                    if (j != Y) pcnt++;
                } else
                    switch (gameBoard[j][X]) {
                        case CEMPTY:
                            continue;
                        default:
                            ocnt++;
                    }
            }
            // A window holding only opponent stones loses the whole value it had for the opponent,
            // e.g. three of them gives value[3] = 111. A window with no opponent stones gains one
            // step, e.g. pcnt 2 gives 111 - 11 = 100. A mixed window adds nothing.
            if (ocnt > 0) {
                if (pcnt == 0) v += value[ocnt];
            } else v += value[pcnt+1] - value[pcnt];
        }
        
        // horizontal
        for (int i = X-e; i<=X; i++) {
			// Check leftmost allowed
            if (i<0) continue;
            // Check rightmost allowed
            if (i+e>=BOARDWIDTH) continue;
            // Same window scoring as the vertical case, with i as the leftmost column of each
            // window.
            pcnt = 0;
            ocnt = 0;
            for (int j=i; j<=i+e; j++) {
                if (gameBoard[Y][j] == player) {
                    if (j != X) pcnt++;
                } else 
                    switch (gameBoard[Y][j]) {
                        case CEMPTY:
                            continue;
                        default:
                            ocnt++;
                    }
            }
            if (ocnt > 0) {
                if (pcnt == 0) v += value[ocnt];
            } else v += value[pcnt+1] - value[pcnt];
        }
        
        // diagonal
        for (int i = 0; i<=e; i++) {
			// Check leftmost allowed
            if (X-i<0) continue;
            // Check rightmost allowed
            if (X-i+e>=BOARDWIDTH) continue;
            // Check top allowed
            if (Y-i<0) continue;
            // Check lowest allowed
            if (Y-i+e>=BOARDHEIGHT) continue;
            // The window runs down-right from (Y-i, X-i), so the new stone sits at step j == i.
            pcnt = 0;
            ocnt = 0;
            for (int j=0; j<=e; j++) {
                if (gameBoard[Y-i+j][X-i+j] == player) {
                    if (i != j) pcnt++;
                } else
                    switch (gameBoard[Y-i+j][X-i+j]) {
                        case CEMPTY:
                            continue;
                        default:
                            ocnt++;
                    }
            }
            if (ocnt > 0) {
                if (pcnt == 0) v += value[ocnt];
            } else v += value[pcnt+1] - value[pcnt];
        }
        
        // anti-diagonal
        for (int i = 0; i<=e; i++) {
			// Check leftmost allowed
            if (X-i<0) continue;
            // Check rightmost allowed
            if (X-i+e>=BOARDWIDTH) continue;
            // Check top allowed
            if (Y+i-e<0) continue;
            // Check lowest allowed
            if (Y+i>=BOARDHEIGHT) continue;
            // The window runs up-right from (Y+i, X-i), with the row falling as the column rises;
            // the new stone is again at step j == i.
            pcnt = 0;
            ocnt = 0;
            for (int j=0; j<=e; j++) {
                if (gameBoard[Y+i-j][X-i+j] == player) {
                    if (i != j) pcnt++;
                } else
                    switch (gameBoard[Y+i-j][X-i+j]) {
                        case CEMPTY:
                            continue;
                        default:
                            ocnt++;
                    }
            }
            if (ocnt>0) {
                if (pcnt == 0) v += value[ocnt];
            } else v+= value[pcnt+1] - value[pcnt];
        }
        
        // Scores are computed from the mover's side, so they are negated for C0 to keep boardValue
        // signed in CX's favour.
        if (player == C0) v = -v;
        boardValue += v;
        return;
    }
    
    /**
     * Minimax to depth ply, where CX maximises and C0 minimises boardValue. Each empty cell is
     * tried in moveList order and fully undone afterwards. limit is the best value found so far by
     * the caller, and a child beyond it stops the loop.
     */
    private int alphaBetaSearch(int ply, int limit, int player, int bestMove) {
        int best, v, r, c, lastbv;
        int i;
        int n;
        int otherPlayer;
        
        /* If we've reached the end of the look-ahead tree, we simply return
         * the current board value, also updating the move counter.
        */
        if (ply <= 0) {
            // At a leaf the incrementally kept boardValue is the score, so no board scan is
            // needed.
            moveCount += 1;
            return boardValue;
        }
        
        /* No, we're not there yet; try out every remaining move. */
        n = BOARDHEIGHT*BOARDWIDTH - 1;
        if (player == CX) {
            best = -1000000000;                    /* The maximum value */
            otherPlayer = C0;
        } else {
            best = 1000000000;                    /* The minimum value */
            otherPlayer = CX;
        }
        // The centre-first order of moveList means stronger-looking moves tend to be tried first.
        for (i=0; i<=n; i++) {
            if (moveList[i][1] != CEMPTY) continue;    /* This square is not empty! */
            
            r = moveList[i][0] / BOARDWIDTH;
            c = moveList[i][0] % BOARDWIDTH;
            moveList[i][1] = player;                /* Try the move out */
            gameBoard[r][c] = player;
            // updateBoardValue only adds to boardValue, so the saved value is what undoes the
            // move's effect.
            lastbv = boardValue;
            updateBoardValue(r, c);
            // The current best is passed down as the child's limit.
            v = alphaBetaSearch(ply-1, best, otherPlayer, bestMove);
            boardValue = lastbv;
            gameBoard[r][c] = CEMPTY;                /* Undo the move */
            moveList[i][1] = CEMPTY;
            
            if (player == CX) {
                if (v > best) {
                    best = v;
                    if (ply == plys) bestMoveIndex = i;
                }
                /* Cut off: beyond the limit of the parent level */
                if (v > limit) {
                    break;
                }
            } else {
                if (v < best) {
                    best = v;
                    if (ply == plys) bestMoveIndex = i;
                }
                /* Cut off: beyond the limit of the parent level */
                if (v < limit) {
                    break;
                }
            }
        }
        // If every cell is taken, the loop records nothing and the starting sentinel is returned.
        return best;
    }
    
    /**
     * Returns CX or C0 if any straight five-cell window anywhere on the board is filled entirely
     * by that colour, scanning every cell as a window start in row-major order, otherwise 0.
     */
    private int victoryCheck() {
        int e = WINLENGTH-1;
        int k;
        
        // vertical
        for (int r=0; r<BOARDHEIGHT; r++) {
            for (int c=0; c<BOARDWIDTH; c++) {
                if (r<BOARDHEIGHT-e) {
                    // k is the first colour met in the window and l how many of its stones have
                    // been seen; empty cells add nothing.
                    k = 0;
                    int l = 0;
                    for (int i=r; i<=r+e; i++) {
                        switch(gameBoard[i][c]) {
                            case CX:
                                switch(k) {
                                    case 0:
                                        k = CX;
                                        l = 1;
                                        break;
                                    case CX:
                                        l += 1;
                                        break;
                                    case C0:
                                        l = 0;
                                        // Meeting the other colour clears l and pushes the index
                                        // past the end to stop the scan.
                                        i=r+e+1;
                                        break;
                                }
                                break;
                            case C0:
                                switch(k) {
                                    case 0:
                                        k = C0;
                                        l = 1;
                                        break;
                                    case CX:
                                        l = 0;
                                        i=r+e+1;
                                        break;
                                    case C0:
                                        l += 1;
                                        break;
                                }
                                break;
                        }
                    }
                    // l can reach WINLENGTH only if every cell of the window holds k.
                    if (l == WINLENGTH) return k;
                }
                
                // horizontal
                if (c<BOARDWIDTH-e) {
                    k = 0;
                    int l = 0;
                    for (int j=c; j<=c+e; j++) {
                        switch(gameBoard[r][j]) {
                            case CX:
                                switch(k) {
                                    case 0:
                                        k = CX;
                                        l = 1;
                                        break;
                                    case CX:
                                        l += 1;
                                        break;
                                    case C0:
                                        l = 0;
                                        j=c+e+1;
                                }
                                break;
                            case C0:
                                switch(k) {
                                    case 0:
                                        k = C0;
                                        l = 1;
                                        break;
                                    case CX:
                                        l = 0;
                                        j=c+e+1;
                                        break;
                                    case C0:
                                        l += 1;
                                }
                                break;
                        }
                    }
                    if (l == WINLENGTH) return k;
                }
                
                // diagonal
                if ((r<BOARDHEIGHT-e) && (c<BOARDWIDTH-e)) {
                    k = 0;
                    int l = 0;
                    for (int i=0; i<=e; i++) {
                        switch (gameBoard[r+i][c+i]) {
                            case CX:
                                switch(k) {
                                    case 0:
                                        k = CX;
                                        l = 1;
                                        break;
                                    case CX:
                                        l += 1;
                                        break;
                                    case C0:
                                        l = 0;
                                        i=e+1;
                                }
                                break;
                            case C0:
                                switch(k) {
                                case 0:
                                        k = C0;
                                        l = 1;
                                        break;
                                    case CX:
                                        l = 0;
                                        i=e+1;
                                        break;
                                    case C0:
                                        l += 1;
                                }
                                break;
                        }
                    }
                    if (l == WINLENGTH) return k;
                }
                
                // anti-diagonal
                if ((r<BOARDHEIGHT-e) && (c>=e)) {
                    k = 0;
                    int l = 0;
                    for (int i=0; i<=e; i++) {
                        switch (gameBoard[r+i][c-i]) {
                            case CX:
                                switch (k) {
                                    case 0:
                                        k = CX;
                                        l = 1;
                                        break;
                                    case CX:
                                        l += 1;
                                        break;
                                    case C0:
                                        l = 0;
                                        i=e+1;
                                        break;
                                }
                                break;
                            case C0:
                                switch (k) {
                                    case 0:
                                        k = C0;
                                        l = 1;
                                        break;
                                    case CX:
                                        l = 0;
                                        i=e+1;
                                        break;
                                    case C0:
                                        l += 1;
                                        break;
                                }
                                break;
                        }
                    }
                    if (l == WINLENGTH) return k;
                }
            }
        }
        // No winner yet.
        return CEMPTY;
    }
    
    /**
     * Fills the value table and rebuilds moveList with every cell marked empty, ordered by
     * closeness to the centre.
     */
    private void initMoveList() {
        int lv = 0;
        int lasti;
        int i;
        // Each entry is ten times the last plus one, giving 0, 1, 11, 111, 1111, 11111.
        for (i = 0; i<= WINLENGTH; i++) {
            value[i] = lv;
            lv = lv*10+1;
        }
        
        int n = 1;
        // Node n stands for cell n-1, so that index 0 can serve as both the head and the end
        // marker.
        moveValue[1][0] = 0;
        for (int r = 0; r<BOARDHEIGHT; r++)
            for (int c = 0; c<BOARDWIDTH; c++) {
                lasti = 0;
                // The product of distances from the middle row and column, each plus one: the
                // centre (7,7) scores 1, (7,8) scores 2 and a corner scores 8*8 = 64.
                int v = (abs(r-BOARDHEIGHT/2)+1)*(abs(c-BOARDWIDTH/2)+1);
                moveValue[0][n] = v;
                
                // Insert cell into the list sorted by distance from the centre
                for (i = moveValue[1][0]; i>0; i=moveValue[1][i]) {
                    // The new node goes before the first node with a strictly greater score, so
                    // ties keep row-major order.
                    if (v < moveValue[0][i]) {
                        moveValue[1][n] = i;
                        moveValue[1][lasti] = n;
                        break;
                    } else lasti = i;
                }
                // No greater score was found, so the node is appended after lasti; this also
                // covers the empty list, where lasti is the head.
                if (i==0) {
                    moveValue[1][n] = 0;
                    moveValue[1][lasti] = n;
                }
                n += 1;
            }
        
        n = 0;
        // Walking the sorted list gives moveList[0] = cell 112, the centre.
        for (i = moveValue[1][0]; i>0; i=moveValue[1][i]) {
            moveList[n][0] = i-1;
            moveList[n][1] = CEMPTY;
            n += 1;
        }
        
        return;

    }
    
    /**
     * Search thread loop: it busy-waits for move to set thinking and for the canvas to clear
     * waitForRepaint. It then plays one C0 reply and clears thinking.
     */
    public void run() {
        int best, v, r, c;
        int move = 0;
        
        while(!exitMIDlet) {
            // Wait for a human move
            while (!thinking) if (exitMIDlet) return;
 
            // Wait until the mutex is cleared
            while (canvas.waitForRepaint) {
                if (exitMIDlet) return;
            }
            
            if (exitMIDlet) return;
 
            // The computer's side is C0, the minimising player.
            player = C0;
            moveCount = 0;
            // With -1000000000 as the limit, no top-level cutoff happens for realistic board
            // values.
            best = -1000000000;
            
 
            v = alphaBetaSearch(plys, best, player, move);
            // Only the top level writes bestMoveIndex; move guarantees there is at least one empty
            // cell, so an index is recorded.
            move = bestMoveIndex;
            
            
            v = moveList[move][0];
            moveList[move][1] = player;
            r = v / BOARDWIDTH;
            c = v% BOARDWIDTH;
            gameBoard[r][c] = player;
            updateBoardValue(r, c);
            winner = victoryCheck();
            totalMoves -= 1;
            // A full board or a win ends the game; otherwise the turn passes back to CX.
            if (totalMoves == 0 || winner != CEMPTY) {
                canvas.midlet.mode = Gomoku_2.MODEGAMEOVER;
            } else player = CX;
            
            canvas.repaint();
            // Clearing the flag last sends the loop back to waiting for the next move.
            thinking = false;
        }
    }
    
    /**
     * Resets the board, the empty-cell count and the winner. It centres the cursor and the
     * vertical scroll on the board, rebuilds moveList and sets mode 1; it must run before the
     * first move.
     */
    public void newGame() {
        for (int i=0; i<BOARDHEIGHT; i++)
            for (int j=0; j<BOARDWIDTH; j++)
                gameBoard[i][j] = CEMPTY;
        totalMoves = BOARDWIDTH * BOARDHEIGHT;
        winner = CEMPTY;
        canvas.selX = BOARDWIDTH/2;
        canvas.selY = BOARDHEIGHT/2;
        // Half the rows that do not fit in BOARDVISIBLEHEIGHT, so the middle row is shown; scrY is
        // then the cursor's row relative to upY.
        canvas.upY = (BOARDHEIGHT - canvas.BOARDVISIBLEHEIGHT)/2;
        canvas.scrY = canvas.selY - canvas.upY;
        // This also clears the owner marks in moveList left from the previous game.
        initMoveList();
        canvas.midlet.mode = Gomoku_2.MODEGAME;
        canvas.clearDisplay = true;
        canvas.shortMenu = false;
        canvas.repaint();
    }
}
