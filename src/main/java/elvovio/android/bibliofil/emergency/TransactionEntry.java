package elvovio.android.bibliofil.emergency;

/**
 * Mutable holder for one transaction, read by TransferFragment. The setters are package-private.
 */
public class TransactionEntry {

    private int id;
    private String title;
    private String author;
    private String date;
    private String note;
    private String status;
    private String location;
    private int count;
    private String remark;

    /**
     * Every field starts as -1 or "-1", and that value is sent as it is if never set, because
     * formatTransactionLine only turns empty strings into "0".
     */
    TransactionEntry(){
        id = -1;
        title = "-1";
        author = "-1";
        date = "-1";
        note = "-1";
        status = "-1";
        location = "-1";
        count = -1;
        remark = "-1";
    }

    String getNote(){
        return note;
    }
    int getCount(){
        return count;
    }
    String getLocation(){
        return location;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    String getDate(){
        return date;
    }

    String getAuthor(){
        return author;
    }
    String getStatus(){
        return status;
    }

    void setNote(String note) {
        this.note = note;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setLocation(String location) {
        this.location = location;
    }

    void setId(int id) {
        this.id = id;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setDate(String date) {
        this.date = date;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void setStatus(String status) {
        this.status = status;
    }
}
