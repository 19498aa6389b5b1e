/*
 * Tests of ArchiveStore over the device record store, with the phone booted first. An empty save
 * slot reads as the single byte -1, written bytes read back by slot, and emptying one slot leaves
 * the others as they were. The tests also expect a read longer than the record to give null, and a
 * forced resize to leave only fresh empty slots.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArchiveStoreTest {
    /**
     * Runs once before all the tests, since each test opens a record store.
     */
    @BeforeAll
    static void boot() {
        Phone.boot();
    }

    @Test
    void newStoreHoldsEmptySlotsAndKeepsWhatIsWritten() {
        ArchiveStore store = new ArchiveStore("t-slots");
        store.setArchiveAmount((byte)2, false);
        // A length of 1 reads the whole empty slot, whose one byte is -1.
        assertArrayEquals(new byte[] { -1 }, store.getRecordBytes((byte)0, (short)1));

        store.setRecordBytes(new byte[] { 1, 2, 0 }, (byte)1);
        assertArrayEquals(new byte[] { 1, 2, 0 }, store.getRecordBytes((byte)1, (short)3));
        assertArrayEquals(new byte[] { -1 }, store.getRecordBytes((byte)0, (short)1));

        // Reopening with the same amount keeps the saved data.
        new ArchiveStore("t-slots").setArchiveAmount((byte)2, false);
        // The first store object still reads the data, and a length of 2 returns only the first
        // two of the three bytes written.
        assertArrayEquals(new byte[] { 1, 2 }, store.getRecordBytes((byte)1, (short)2));
    }

    @Test
    void emptyingASlotEmptiesThatSlotAndReopeningLeavesTheStoreClosed() {
        ArchiveStore store = new ArchiveStore("t-empty");
        store.setArchiveAmount((byte)2, false);
        store.setRecordBytes(new byte[] { 7 }, (byte)0);
        store.setRecordBytes(new byte[] { 8 }, (byte)1);
        store.emptyRecord((byte)0);
        assertArrayEquals(new byte[] { -1 }, store.getRecordBytes((byte)0, (short)1));
        assertArrayEquals(new byte[] { 8 }, store.getRecordBytes((byte)1, (short)1));

        // A store that already holds its amount is closed again, so it can be deleted.
        store.setArchiveAmount((byte)2, false);
        store.deleteArchive();
        // listRecordStores gives null when the device has no stores at all, hence the null check
        // on names.
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        assertFalse(names != null && java.util.Arrays.asList(names).contains("t-empty"));
    }

    @Test
    void readingMoreThanTheRecordHoldsGivesNull() {
        ArchiveStore store = new ArchiveStore("t-short");
        store.setArchiveAmount((byte)1, false);
        // An empty save slot is one byte, so a full 200-byte read fails.
        assertNull(store.getRecordBytes((byte)0, (short)200));
    }

    @Test
    void forcedResizeRecreatesEmptySlots() {
        ArchiveStore store = new ArchiveStore("t-force");
        store.setArchiveAmount((byte)3, false);
        store.setRecordBytes(new byte[] { 5 }, (byte)0);
        // true forces the amount down from 3 to 1, so slot 0 comes back empty and the 5 written to
        // it is gone.
        store.setArchiveAmount((byte)1, true);
        assertEquals(1, store.getAmount());
        assertArrayEquals(new byte[] { -1 }, store.getRecordBytes((byte)0, (short)1));
    }
}
