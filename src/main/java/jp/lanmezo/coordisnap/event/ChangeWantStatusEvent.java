/*
 * Mutable event pairing an int id with a flag that the constructor takes as isWanted and stores as
 * status.
 */
package jp.lanmezo.coordisnap.event;

public class ChangeWantStatusEvent {

    public int id;
    public boolean status;

    public ChangeWantStatusEvent(int id, boolean isWanted) {
        this.id = id;
        this.status = isWanted;
    }

}
