import java.io.DataInputStream;

public class SpriteSheet {

    int imageId;           // bank image the parts are cut from
    byte[] header;         // header bytes
    short[] palette;       // source-rect palette: [x,y,w,h] sets
    byte[][] frameCommands;// draw commands per frame (paletteIndex, flipFlags, dx, dy)
    byte[][] cellData;     // per action: [frameIndex, ticks] pairs, one per animation cell
    byte[] cellWidths;     // number of animation cells per action
    byte[] cellFlags;      // per action: which of its four cellOffsets values are set
    short[] cellOffsets;   // per action: velocityX, velocityZ, velocityY, gravity

    public void load(DataInputStream dis) throws Exception {

        this.imageId = dis.readUnsignedShort();

        this.header = new byte[4];
        dis.read(this.header);

        int setCount = dis.readUnsignedShort();
        this.palette = new short[setCount * 4];
        for (int i = 0; i < setCount; i++) {
            // Each byte is masked to 0..255 so rectangle coordinates and sizes are never negative.
            this.palette[4 * i] = (short) (dis.readByte() & 0xff);
            this.palette[4 * i + 1] = (short) (dis.readByte() & 0xff);
            this.palette[4 * i + 2] = (short) (dis.readByte() & 0xff);
            this.palette[4 * i + 3] = (short) (dis.readByte() & 0xff);
        }

        int frameCount = dis.readUnsignedShort();
        this.frameCommands = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // Two leading bytes per frame are read and discarded.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int partCount = dis.readUnsignedByte();
            this.frameCommands[i] = new byte[4 * partCount];
            dis.read(this.frameCommands[i], 0, 4 * partCount);
        }

        int cellCount = dis.readUnsignedShort();
        this.cellWidths = new byte[cellCount];
        this.cellData = new byte[cellCount][];
        this.cellFlags = new byte[cellCount];
        // Each cell gets four short slots, addressed as i * 4 + j.
        this.cellOffsets = new short[cellCount * 4];
        for (int i = 0; i < cellCount; i++) {
            int offsetCount = dis.readUnsignedByte();
            int partCount = dis.readUnsignedByte();
            this.cellWidths[i] = (byte) partCount;
            this.cellData[i] = new byte[2 * partCount];
            dis.read(this.cellData[i], 0, 2 * partCount);
            this.cellFlags[i] = (byte) dis.readUnsignedByte();
            // offsetCount covers the whole record. For example, 9 with partCount 1 gives (9 - 1 -
            // 2 - 1) / 2 = 2 shorts.
            int valuePairs = (offsetCount - 1 - 2 * partCount - 1) / 2;
            for (int j = 0; j < valuePairs; j++) {
                this.cellOffsets[i * 4 + j] = dis.readShort();
            }
        }
    }

    public int getCellIndex(int cell, int index) {
        // Entries are (frameIndex, ticks) pairs, so the index is doubled and the first byte is
        // read unsigned.
        return this.cellData[cell][index << 1] & 0xff;
    }

    // draw a composited frame as pixels
    public void drawFrame(int x, int y, boolean flipCentered, int frameIndex) {
        byte[] cmds = this.frameCommands[frameIndex];

        int nextX = 0;

        for (int i = 0; i < cmds.length; i += 4) {
            int sx = (cmds[i] & 0xff) * 4;
            int flags = cmds[i + 1] & 0xff;
            int rx = this.palette[sx];
            int ry = this.palette[sx + 1];
            int rw = this.palette[sx + 2];
            int rh = this.palette[sx + 3];

            // flipCentered inverts each part's own bit 0, and bit 1 alone sets the vertical flip.
            boolean flipX = flipCentered ^ (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;

            // each part is offset from the frame origin, mirrored horizontally when flipped
            int dx = flipCentered ? x - cmds[i + 2] : x + cmds[i + 2];
            int dy = y + cmds[i + 3];

            // A flipped part's anchor is its far edge, so it is shifted back by the width or
            // height.
            int cx = dx - (flipX ? rw : 0);
            int cy = dy - (flipY ? rh : 0);

            int transform = GameCanvas.flipTransform(flipX, flipY);
            // Parts wholly outside the 240x288 screen are skipped.
            if (cy > 288 || cy + rh < 0 || cx > 240 || cx + rw < 0) continue;

            // The clip is trimmed to the visible rows. For example, cy 280 and rh 16 clip to
            // height 8.
            if (cy + rh > 288) {
                GameCanvas.screenGraphics.setClip(cx, cy, rw, 288 - cy);
            } else if (cy < 0) {
                GameCanvas.screenGraphics.setClip(cx, 0, rw, rh + cy);
            } else {
                GameCanvas.screenGraphics.setClip(cx, cy, rw, rh);
            }

            if (transform == 0) {
                // Shifting by rx, ry puts the rectangle's corner at cx, cy, and the clip hides the
                // rest of the image.
                GameCanvas.drawImageAt(this.imageId, 0, cx - rx, cy - ry);
            } else {
                GameCanvas.drawImageRegion(this.imageId, 0, rx, ry, rw, rh, transform, cx, cy);
            }
        }
    }

}
