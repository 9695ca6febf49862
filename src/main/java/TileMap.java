import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
    // reading level data variables ******************************
    private byte[] map;
    private byte[] flagData;
    // tile array for rendering tiles *****************************
    public byte[][] tiles; 
    public byte[][] flags;
    // location points ********************************************
    public int pixelX, pixelY;
    public int backgroundOffset;
    // variables for tile map ************************************* 
    // how many colums and rows are in the map  ******************
    public int numCols, numRows, nextSpawnRow = 0;
    // how scroll variables that are used to scroll level on screen ***
    public int scrollY = 0, scrollX = 0;
    // how far pixelY scrolls each frame, in tenths of a pixel
    public int scrollSpeed = 5,
            // the size of the map tiles *************************************
            tileSizeX = 16, tileSizeY = 16;
    public static Image tileImage = null;

    public TileMap(String mapName) {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream(mapName);

            if (is != null) {
                readMap(is); // gets the map file data

                is.close(); // close the stream
            } else {
                System.out.println("Could not find map ");
            }
        } catch (IOException e) {
        }

        // gets how many columns and rows the map has *****************
        if (map[0] < 0) {
            // Size bytes are unsigned, so a stored -56 reads as 128 + 72 = 200 columns.
            numCols = 128 + (map[0] & 0x7F);
        } else {
            numCols = map[0];
        }
        if (map[1] < 0) {
            numRows = 128 + (map[1] & 0x7F);
        } else {
            numRows = map[1];
        }

        // initialize tile[][] with mapData ***************************

        tiles = new byte[numCols][numRows];
        flags = new byte[numCols][numRows];

        for (int y = 0; y < numRows; y++) {
            for (int x = 0; x < numCols; x++) {
                // Tiles are stored row by row after the two size bytes. With 10 columns, tile
                // (3,1) is map[15].
                tiles[x][y] = map[y * numCols + x + 2];                             // add two to skip the size bytes
                // The flag array has no size header, so it uses the same index without the +2.
                flags[x][y] = flagData[y * numCols + x];
            }
        }
    }

    /**
     * The file holds columns in byte 1 and rows in byte 2. Bytes 3 and 4 are skipped, then each
     * cell has one tile byte and one flag byte.
     */
    private void readMap(InputStream is) {
        int input = 0; // will get the input
        int count = 0; //count how many bytes you have
        int numbCols = 0; //number of columns
        int numbRows = 0; //number of rows
        map = null;
        try {
            while ((input = is.read()) != -1) { // read till the end of the file

                count++; //increase count when you get a byte
                if (count == 1) {
                    numbCols = input; //the first byte is always the number of columns
                } else if (count == 2) { //the second byte is the number of rows
                    numbRows = input;
                    //initate the map array based on the number of columns and rows
                    map = new byte[numbCols * numbRows + 2]; //+2 to save room for the size of the map bytes
                    //do the same for the flag data
                    flagData = new byte[numbCols * numbRows];

                    //save the size bytes in the first two bytes of the map array
                    map[0] = (byte) numbCols;
                    // read() returns 0 to 255, so the byte cast turns values above 127 negative,
                    // and the constructor undoes that.
                    map[1] = (byte) numbRows;

                } // save rest of map byte data
                else if (count > 4 && count < numbCols * numbRows * 2 + 5) {
                    if (count % 2 == 1) { //odd bytes are tiledata

                        // Byte 5 goes to map[2], byte 6 to flagData[0] and byte 7 to map[3].
                        map[(count - 5) / 2 + 2] = (byte) input; //put the tile numbers in the map

                    } else { //even bytes are flag data
                        flagData[(count - 6) / 2] = (byte) input;
                    }
                } // end count
            } // end while
        } catch (IOException ex) {
            System.out.println("ft");
        }
    }

    /**
     * Positions are divided by 10 before tiles. A pixelY of -3200 gives scroll row 20, and a
     * pixelX of -1600 gives -(-160-176)/16 = 21.
     */
    public final void updateScroll() {

        scrollY = pixelY / 10;
        scrollY = -scrollY;           // simple way to move level in opposite direction of player
        scrollY = scrollY / tileSizeY;


        // make the scroll the tile that is going to show this frame
        scrollX = pixelX / 10;
        scrollX = -(scrollX - 176);
        scrollX = scrollX / tileSizeX;
    }  // end updateScroll() 
} // end class Tile map
