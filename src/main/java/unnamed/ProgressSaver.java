package unnamed;

import javax.microedition.rms.RecordStore;

// A class that is responsible for saving the game state into the RMS.
public class ProgressSaver
{
    private RecordStore rs = null;
    
    public ProgressSaver()
    {
        try
        {
            // The store is created if absent. If opening fails, rs stays null and every later call
            // fails inside its own try and only prints.
            rs = RecordStore.openRecordStore("Trial", true);
            
            // there will be 3 records
            //  1: sound on or not
            //  2: highest level reached
            //  3: last level reached
            if(rs.getNumRecords() == 0)
            {
                // RMS gives record IDs in order starting at 1, so on a fresh store these become
                // ids 1, 2 and 3. That means sound is on and both levels start at 1.
                addRecord("1");
                addRecord("1");
                addRecord("1");
            }
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
    }
    
    private void addRecord(String str)
    {
        byte[] data = str.getBytes();
        try
        {
            rs.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            System.err.println(e.toString());
        }
    }
    
    public void writeRecord(int id, String str)
    {
        byte[] data = str.getBytes();
        try
        {
            rs.setRecord(id, data, 0, data.length);
        }
        catch(Exception e)
        {
            System.err.println(e.toString());
        }
    }
    
    public String readRecord(int id)
    {
        // Only up to 30 bytes are read. If getRecord fails, len stays 0 and the result is an empty
        // string.
        byte[] recData = new byte[30];
        int len = 0;
        
        try
        {
            len = rs.getRecord(id, recData, 0);
        }
        
        catch(Exception e)
        {
            System.err.println("read record " + id + " " + e.toString());
        }
        
        return new String(recData, 0, len);
    }
    
    public void close()
    {
        try
        {
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            System.err.println(e.toString());
        }
    }
    
    // gets the max level that the player has reached
    public byte getMaxLevel()
    {
        // Records hold the level as decimal text, which is parsed and narrowed to a byte.
        return Integer.valueOf(readRecord(2)).byteValue();
    }
    
    // gets the selected level to begin the race from
    public byte getCurrentLevel()
    {
        return Integer.valueOf(readRecord(3)).byteValue();
    }
    
    // sets the max level that the player has reached
    private void setMaxLevel(byte maxLevel)
    {
        // The stored maximum only ever rises; a lower level is ignored.
        if(maxLevel > getMaxLevel())
        {
            writeRecord(2, String.valueOf(maxLevel));
        }
    }
    
    // sets the selected level to begin the race from
    private void setCurrentLevel(byte currentLevel)
    {
        writeRecord(3, String.valueOf(currentLevel));
    }
    
    // saves progress during a level map
    public void saveProgress(byte mapIndex)
    {
        // Map 4 becomes level 1 and map 21 becomes level 18. Maps 0 to 3 give level 0 or below and
        // save nothing.
        byte level = (byte) (mapIndex - 4 + 1);
        
        if(level <= 0)
            return;
        
        if(level > GameResources.MAX_LEVEL)
            level = GameResources.MAX_LEVEL;
        
        setCurrentLevel(level);
        setMaxLevel(level);
    }
    
    public boolean isSoundEnabled()
    {
        // Only a stored value of exactly 1 counts as enabled.
        if(Integer.valueOf(readRecord(1)).intValue() == 1)
            return true;
        else
            return false;
    }
    
    public void setSoundEnabled(boolean enable)
    {
        if(enable == true)
            writeRecord(1, "1");
        else
            writeRecord(1, "0");
    }
}
