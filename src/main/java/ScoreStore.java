/*
 * Keeps the high score as a 4-byte int in the record store "BrickRMS". The constructor opens or
 * creates the store and adds a 0 record when it is empty, so record 1 exists for readHighScore and
 * updateRecord(high, 1). Every failure is swallowed, and the defaults stay in effect, such as a
 * score of 0. close is meant to be called last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore {

  private RecordStore store = null;
  RecordEnumeration records = null;

  public ScoreStore() {
    try {
      store = RecordStore.openRecordStore("BrickRMS", true);
      records = store.enumerateRecords(null, null, true);
      if(!records.hasNextElement()) {
        appendRecord(0);
      }
    }catch(Exception ex) {
    }

  }

  public int readHighScore() {
    int score = 0;
    try {
      RecordEnumeration records2 = store.enumerateRecords(null, null, false);
      while (records2.hasNextElement()) {
        records2.nextRecord();
        // Each pass reads record 1, whichever record the enumeration reached, so the result is
        // record 1's value, or 0 when the store has no records.
        ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream data = new DataInputStream(input);
        score = data.readInt();
      }
    }catch(Exception ex) {
    }
    return score;
  }

  public void updateRecord(int high, int whichExisting) {
    try {
      ByteArrayOutputStream score = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(score);
      d.writeInt(high);
      byte[] record = score.toByteArray();
      // whichExisting is a record id; setRecord replaces that record's bytes with the new int.
      store.setRecord(whichExisting, record, 0, record.length);
      score.close();
      d.flush();
    }catch(Exception ex) {
    }
  }

  public void appendRecord(int high) {
    try {
      ByteArrayOutputStream score = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(score);
      d.writeInt(high);
      byte[] record = score.toByteArray();
      store.addRecord(record, 0, record.length);
      score.close();
      d.flush();
    } catch (Exception ex) {
    }
  }

  public void close() {
    try{
          store.closeRecordStore();
    }catch(Exception ex) {
    }
  }
}
