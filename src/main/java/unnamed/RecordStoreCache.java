/*
 * Keeps four-byte int records and string records in one RMS record store, which every read and
 * write opens lazily through openStore. The store handle is static, so once opened it is shared by
 * all instances, and the name and count of the first instance to open it decide which store is
 * used. On first open a store with fewer records than expected is deleted and recreated, and an
 * empty store is filled with recordCount zero ints so that record ids starting at 1 exist for
 * setRecord. Every accessor swallows exceptions and falls back to a default.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache
{
  private static RecordStore store = null;
 
  public int recordCount = 0;
  public String storeName = null;

  public RecordStoreCache(
    final String name,
    final int count)
  {
    recordCount = count;
    storeName = name;
  }

  /**
   * Writes value into data[0..3], low byte first. For example, 0x01020304 gives 04 03 02 01.
   */
  private final void encodeInt(
    final byte[] data,
    final int value)
  {
    try
    {
      if (data != null)
      {
        final int size = 4;

        for (int i = 0; i < size; i++)
        {
          data[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
      }
    }
    catch (final Exception e)
    {
    }
  }

  /**
   * Reverses encodeInt, so bytes 04 03 02 01 rebuild 0x01020304; the & 0xFF stops bytes above 0x7F
   * from sign-extending into the higher bytes.
   */
  private final int decodeInt(
    final byte[] data)
  {
    int result = 0;

    try
    {
      if (data != null)
      {
        final int size = 4;
  
        for (int i = 0; i < size; i++)
        {
          result += ((data[i] & 0xFF) << (i * 8));
        }
      }
    }
    catch (final Exception e)
    {
    }

    return result;
  }

  private final void openStore()
  {
    if (store == null)
    {
      try
      {
        store = RecordStore.openRecordStore(storeName, true);

        // recreate the store when it holds fewer records than expected
        if (store != null && store.getNumRecords() < recordCount)
        {
          try
          {
            // The store has to be closed before deleteRecordStore can remove it.
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
          }
          catch (final Exception e)
          {
            store = null;
          }
        }
        
        store.getNumRecords();

        if (store != null && store.getNumRecords() == 0)
        {
          System.out.println("No recs in recstore!");

          byte[] buffer = new byte[4];
          int i = 0;

          for (i = 0; i < recordCount; i++)
          {
            encodeInt(buffer, 0);
            store.addRecord(buffer, 0, 4);
          }
        }
      }
      catch (final Exception e)
      {
        store = null;
      }
    }
  }

  public final String readString(
    final int recordId)
  {
    // DEMO is returned when the store can't be opened or the record is missing or holds no data.
    String result = "DEMO";

    try
    {
      openStore();

      final byte[] data = store.getRecord(recordId);

      result = new String(data);
    }
    catch (final Exception e)
    {
    }

    return result;
  }

  public final void writeString(
    final int recordId,
    final String str)
  {
    try
    {
      openStore();

      if (str != null)
      {
        // The string is encoded with the platform default encoding, which readString also uses to
        // decode it.
        final byte[] buffer = str.getBytes();

        if (buffer != null)
        {
          final int size = buffer.length;

          if (size > 0)
          {
            store.setRecord(recordId, buffer, 0, buffer.length);
          }
          else
          {
            // An empty string is stored as a zero int, so readString later gives four NUL
            // characters rather than an empty string.
            writeInt(recordId, 0);
          }
        }
      }
    }
    catch (final Exception e)
    {
    }
  }

  public final int readInt(
    final int recordId)
  {
    int result = 0;

    try
    {
      openStore();

      // A record longer than four bytes, such as a stored string, doesn't fit this buffer, and
      // readInt then returns 0.
      byte[] data = new byte[4];

      store.getRecord(recordId, data, 0);

      result = decodeInt(data);
    }
    catch (final Exception e)
    {
    }

    return result;
  }

  public final void writeInt(
    final int recordId,
    final int val)
  {
    try
    {
      openStore();

      byte[] data = new byte[4];

      encodeInt(data, val);

      store.setRecord(recordId, data, 0, 4);
    }
    catch (final Exception e)
    {
    }
  }
}
