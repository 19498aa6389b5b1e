/*
 * Keeps a fixed number of slots in a named RMS record store, and reads, writes, clears and copies
 * their bytes. setArchiveAmount has to run first so that the slots exist, because the other
 * methods open the store without creating it. Slot k is stored as record ID k + 1, since RMS
 * record IDs start at 1. Each method opens and closes the store itself, and failures are printed
 * instead of thrown.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ArchiveStore {
	
	private String name = null;

	/**
	 * Last requested slot count. It is assigned before the store is touched, so it holds the new
	 * value even when the store access fails.
	 */
	private byte amount = 0;

	public ArchiveStore(String name) {
		this.name = name;
	}

	public void setArchiveAmount(byte amount, boolean force) {
		this.amount = amount;

		try {
			// One-byte placeholder written into every new or emptied slot.
			byte[] storeBytes = { -1 };

			RecordStore recordStore = RecordStore.openRecordStore(name, true);
			// The record count is narrowed to byte, so the comparisons below assume fewer than 128
			// records.
			byte records = (byte)recordStore.getNumRecords();

			// Pads the store up to amount placeholder records and leaves existing ones untouched.
			// For example, 3 records with amount 5 adds 2.
			if (records == 0 || records < amount) {
				for (int n = 0; n < (amount - records); n++) {
					recordStore.addRecord(storeBytes, 0, storeBytes.length);
				}

				recordStore.closeRecordStore();
			} else {
				if (recordStore.getNumRecords() != amount) {
					// With force, the store is rebuilt from scratch with exactly amount
					// placeholders and all stored data is discarded. Without force, a store
					// holding more records than requested is left as it is and only logged.
					if (force) {
						recordStore.closeRecordStore();
						RecordStore.deleteRecordStore(name);

						RecordStore newRecordStore = RecordStore.openRecordStore(name, true);

						for (int n = 0; n < amount; n++) {
							newRecordStore.addRecord(storeBytes, 0, storeBytes.length);
						}

						newRecordStore.closeRecordStore();

					} else {
						System.out.println("Max=" + recordStore.getNumRecords());

						System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + amount);
						recordStore.closeRecordStore();
					}
				} else {
					recordStore.closeRecordStore();
				}
			}
		} catch (Exception exception) {
			System.out.println("SetArchiveAmount Error:" + exception.toString());
		}
	}

	public void deleteArchive() {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception exception) {
			System.out.println("DeleteArchive Error:" + exception.toString());
		}
	}

	public byte getAmount() {
		return amount;
	}

	public String getName() {
		return name;
	}

	public void setRecordBytes(byte[] data, byte record) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = null; //DataOutputStream and ByteArrayOutput streams are used to convert data into storable bytes.
			byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
			for (int n = 0; n < data.length; n++) {
				outputStream.writeByte(data[n]);
			}

			byte[] recordBytes = byteArrayOutputStream.toByteArray();

			outputStream.close();
			byteArrayOutputStream.close();

			//Store the record in the db.
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			// Replaces the whole record, so a shorter array also shrinks it. The slot's record
			// must already exist.
			recordStore.setRecord(record + 1, recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("SetArchiveRecordByte Error:" + exception.toString() + " Index:" + record);
		}
	}

	public byte[] getRecordBytes(byte record, short lengthBytes) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);

			byte[] recordBytes = recordStore.getRecord(record + 1);
			recordStore.closeRecordStore();

			// Returns exactly lengthBytes bytes from the start of the record. If the record is
			// shorter, the copy throws, the error is logged and null is returned.
			byte[] returnBytes = new byte[lengthBytes];

			// Copy the data into the return array.
			for (int n = 0; n < returnBytes.length; n++) {
				returnBytes[n] = recordBytes[n];
				if (n == lengthBytes - 1) {
					break;
				}
			}
			return returnBytes;
		} catch (Exception exception) {
			System.out.println("GetArchiveRecordByte Error:" + exception.toString() + " Index:" + record + " Length:"
					+ lengthBytes);
		}
		return null;
	}

	public void emptyRecord(byte record) {
		try {
			byte[] recordBytes = { -1 };

			RecordStore recordStore = RecordStore.openRecordStore(name, false);

			// Resets the slot to the same placeholder that setArchiveAmount writes.
			recordStore.setRecord(record + 1, recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("EmptyArchiveRecord Error:" + exception.toString());
		}
	}

	public void writeRecordBytes(byte fromRecord, byte length, byte record) {
		// Copies the first length bytes of slot fromRecord into slot record. If the read fails,
		// the write fails too and is only logged.
		byte[] recordBytes = getRecordBytes(fromRecord, length);
		setRecordBytes(recordBytes, record);
	}
}
