// Stand-in for the platform: hears whether the transaction it was added to committed or rolled back.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
