/**
 * One grid cell's A* search record, with list and parent links.
 */
public final class PathNode {
    public int packedPos;
    public byte state;
    public short cost;
    public short heuristic;
    public short f;
    public PathNode prev;
    public PathNode next;
    public PathNode from;
}
