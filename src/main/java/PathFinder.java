/**
 * One cell's A* search record, with list and parent links.
 */
public final class PathFinder {
    /**
     * Indexed as [row][col], that is [y][x].
     */
    public PathNode[][] nodes;
    /**
     * Node most recently moved to the closed list, the one being expanded.
     */
    public PathNode current;
    /**
     * Head of the open list, sorted by ascending f; the head is the next node to expand.
     */
    public PathNode openList;
    /**
     * Head of the closed list, which works as a stack with the newest closed node first.
     */
    public PathNode closedList;
    public int width;
    public int height;
    public int cellCount;
    public int targetX;
    public int targetY;
    public int closedListSize;
    public int openListSize;
    /**
     * The search stops with result 2 once this many nodes are open.
     */
    public int maxOpenListSize;
    public int totalCells;
    /**
     * Packed position, in the form (y << 16) | x, of the target if it was reached, otherwise of
     * the node with the smallest heuristic seen so far.
     */
    public int bestKey;
    /**
     * One bit per direction, clockwise from north: 1 N, 2 NE, 4 E, 8 SE, 16 S, 32 SW, 64 W, 128
     * NW. The value 85 = 1 + 4 + 16 + 64 enables only the four orthogonal moves.
     */
    public short moveMask = 85;
    public GameCanvas map;

    public PathFinder(int width, int height, GameCanvas map) {
        this.width = width;
        this.height = height;
        this.nodes = new PathNode[height][width];
        this.cellCount = this.width * this.height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                this.nodes[row][col] = new PathNode();
                // An unreached cost above any real path cost, so relaxNeighbor's strict less-than
                // test accepts the first visit.
                this.nodes[row][col].cost = 30000;
                this.nodes[row][col].packedPos = packPosition(col, row);
            }
        }
        maxOpenListSize = 400;
        totalCells = width * height;
        this.map = map;
    }

    // Inserts the node into the open list, kept sorted by ascending f.
    private byte insertOpen(PathNode node) {
        short f = node.f;
        node.state = (byte) (node.state | 2);
        PathNode prev = null;
        PathNode cur = openList;
        int i = 0;
        // Skips every node with strictly smaller f, so the new node lands before existing nodes of
        // equal f; among ties the newest is expanded first.
        while (cur != null && i <= openListSize) {
            if (f > cur.f) {
                prev = cur;
                cur = cur.next;
                i++;
                continue;
            }
            break;
        }
        if (i > openListSize) {
            return -2;
        }
        node.next = cur;
        node.prev = prev;
        if (prev != null) {
            prev.next = node;
        } else {
            openList = node;
        }
        if (cur != null) {
            cur.prev = node;
        }
        openListSize++;
        return 0;
    }

    /**
     * Returns every node to its unreached state and empties both lists. It must run between
     * searches, because findPath reinitialises only the start node and relaxNeighbor compares
     * against the costs left in the others.
     */
    public final void reset() {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nodes[row][col].cost = 30000;
                nodes[row][col].packedPos = packPosition(col, row);
                nodes[row][col].state = 0;
                nodes[row][col].prev = null;
                nodes[row][col].next = null;
                nodes[row][col].from = null;
                nodes[row][col].f = 0;
                nodes[row][col].heuristic = 0;
            }
        }
        openList = null;
        closedList = null;
        closedListSize = 0;
        openListSize = 0;
        bestKey = 0;
    }

    // A* search from the start cell towards the target; bestKey holds the reached or closest cell.
    public final byte findPath(int startX, int startY, int tx, int ty) {
        closedListSize = 0;
        openListSize = 0;
        targetX = tx;
        targetY = ty;
        current = nodes[startY][startX];
        current.cost = 0;
        // Example: start (2,3) and target (5,7) give (3 + 4) << 3 = 56.
        current.heuristic = heuristic(startX, startY, tx, ty);
        current.f = current.heuristic;
        current.state = 1;
        current.from = null;
        insertOpen(current);
        // A search that never gets closer still leaves bestKey on the start cell.
        bestKey = packPosition(startX, startY);
        short bestH = current.heuristic;
        byte result = 0;
        while (result == 0) {
            // Pops the open head onto the closed stack, so closedList is now the node to expand.
            result = moveToClosed();
            current = closedList;
            // An empty open list means no path: the loop ends with -1, and findPath returns -2.
            if (result != 0 || current == null) {
                result = -1;
                break;
            }
            short x = unpackX(current.packedPos);
            short y = unpackY(current.packedPos);
            // Only a strictly smaller heuristic replaces the best node, so among ties the first
            // one found is kept.
            if (current.heuristic < bestH) {
                bestH = current.heuristic;
                bestKey = current.packedPos;
            }
            if (x == targetX && y == targetY) {
                bestKey = current.packedPos;
                result = 1;
            } else {
                // Stays 1 only if every enabled neighbour was rejected (off the grid, blocked, or
                // not improved). The node is then popped back off the closed list and is left in
                // neither list.
                int deadEnd = 1;
                if ((moveMask & 1) != 0) {
                    deadEnd &= relaxNeighbor(x, (short) (y - 1), current);
                }
                if ((moveMask & 2) != 0) {
                    deadEnd &= relaxNeighbor((short) (x + 1), (short) (y - 1), current);
                }
                if ((moveMask & 4) != 0) {
                    deadEnd &= relaxNeighbor((short) (x + 1), y, current);
                }
                if ((moveMask & 8) != 0) {
                    deadEnd &= relaxNeighbor((short) (x + 1), (short) (y + 1), current);
                }
                if ((moveMask & 0x10) != 0) {
                    deadEnd &= relaxNeighbor(x, (short) (y + 1), current);
                }
                if ((moveMask & 0x20) != 0) {
                    deadEnd &= relaxNeighbor((short) (x - 1), (short) (y + 1), current);
                }
                if ((moveMask & 64) != 0) {
                    deadEnd &= relaxNeighbor((short) (x - 1), y, current);
                }
                if ((moveMask & 0x80) != 0) {
                    deadEnd &= relaxNeighbor((short) (x - 1), (short) (y - 1), current);
                }
                if (deadEnd != 0 && removeClosedHead() != 0) {
                    result = -2;
                    break;
                }
            }
            // Result 2 means a budget ran out before the target was reached. findPath still
            // returns 0, and bestKey holds the closest node.
            if (openListSize < maxOpenListSize && closedListSize < totalCells) {
                continue;
            }
            result = 2;
        }
        // Results 1 (reached) and 2 (budget hit) both return 0; any negative result returns -2.
        if (result < 0) {
            return -2;
        }
        return 0;
    }

    // Returns x,y pairs indexed by step, terminated by -1,-1.
    public final short[] getPathPoints() {
        // 402 shorts hold 201 (x, y) pairs, one for each step index from 0 to 200.
        short[] points = new short[402];
        PathNode node;
        PathNode endNode = node = nodes[unpackY(bestKey)][unpackX(bestKey)];
        int steps = 0;
        // Follows the from links back to the start. The cellCount bound stops the walk even if the
        // chain were longer than the grid.
        while (node != null && steps < cellCount) {
            short x = unpackX(node.packedPos);
            short y = unpackY(node.packedPos);
            // Each node is stored at its own distance from the start, clamped to 200, so the start
            // (cost 0) lands at index 0. Example: if the best node has cost 3, entries fill
            // indices 0 to 3, and the terminator goes to index 4, that is points[8] and points[9].
            short step = node.cost < 200 ? node.cost : 200;
            points[step << 1] = x;
            points[(step << 1) + 1] = y;
            node = node.from;
            steps++;
        }
        int endIndex = endNode.cost + 1 < 200 ? endNode.cost + 1 : 200;
        points[endIndex << 1] = -1;
        points[(endIndex << 1) + 1] = -1;
        return points;
    }

    /**
     * Returns -1 when there is nothing left to expand; on success the open and closed counts shift
     * by one.
     */
    private byte moveToClosed() {
        PathNode node = openList;
        if (openList == null) {
            return -1;
        }
        openList = openList.next;
        if (openList != null) {
            openList.prev = null;
        }
        if ((node.state & 4) != 0) {
            return -2;
        }
        node.next = closedList;
        node.prev = null;
        // Masking with 5 clears the open bit 2 and keeps bits 1 and 4; OR-ing with 4 then marks
        // the node closed.
        node.state = (byte) (node.state & 5);
        node.state = (byte) (node.state | 4);
        if (closedList != null) {
            closedList.prev = node;
        }
        closedList = node;
        openListSize--;
        closedListSize++;
        return 0;
    }

    private static short heuristic(int x, int y, int tx, int ty) {
        // Manhattan distance times 8. Example: (1,1) to (4,3) gives (3 + 2) << 3 = 40. Each step
        // adds only 1 to cost, so the heuristic outweighs distance travelled in f.
        return (short) (((short) Math.abs(x - tx) + (short) Math.abs(y - ty)) << 3);
    }

    private boolean isPassable(int x, int y) {
        // Passability comes entirely from the game canvas.
        return map.isFree(x, y);
    }

    private byte removeClosedHead() {
        if (closedList != null) {
            // Masking with 3 clears the closed bit 4.
            closedList.state = (byte) (closedList.state & 3);
            closedList = closedList.next;
            if (closedList != null) {
                closedList.prev = null;
            }
            closedListSize--;
            return 0;
        }
        return -1;
    }

    private static int packPosition(int x, int y) {
        // Example: x = 5 and y = 7 pack to (7 << 16) | 5 = 458757. Each coordinate must fit in 16
        // bits.
        return (y << 16) | x;
    }

    private static short unpackX(int packed) {
        return (short) (packed & 65535);
    }

    private static short unpackY(int packed) {
        return (short) ((packed >> 16) & 65535);
    }

    /**
     * Returns 1 when the neighbour is rejected and 0 when it was put into the open list with a new
     * parent.
     */
    private byte relaxNeighbor(short x, short y, PathNode from) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 1;
        }
        if (!isPassable(x, y)) {
            return 1;
        }
        PathNode n = nodes[y][x];
        short stepCost;
        // Each step costs 1. A neighbour is taken only if this strictly lowers its cost, so a path
        // of equal length never replaces an existing parent.
        if ((stepCost = (short) (from.cost + 1)) >= n.cost) {
            return 1;
        }
        // The node is already open: it is unlinked, its cost and f are updated, and it is
        // reinserted at its new sorted place. The heuristic is kept because the target has not
        // changed.
        if ((n.state & 2) != 0) {
            if (n.next != null) {
                n.next.prev = n.prev;
            }
            if (n.prev != null) {
                n.prev.next = n.next;
            } else {
                openList = n.next;
            }
            openListSize--;
            n.state = 1;
            n.from = from;
            n.cost = stepCost;
            n.f = (short) (stepCost + n.heuristic);
            insertOpen(n);
        } else if ((n.state & 4) != 0) {
            if (n.next != null) {
                n.next.prev = n.prev;
            }
            if (n.prev != null) {
                n.prev.next = n.next;
            } else {
                closedList = n.next;
            }
            closedListSize--;
            n.state = 1;
            n.from = from;
            n.cost = stepCost;
            n.f = (short) (stepCost + n.heuristic);
            insertOpen(n);
        } else {
            // First visit: the heuristic is computed once here and reused on any later update.
            n.state = 1;
            n.from = from;
            n.cost = stepCost;
            n.heuristic = heuristic(x, y, targetX, targetY);
            n.f = (short) (stepCost + n.heuristic);
            insertOpen(n);
        }
        return 0;
    }
}
