/*
 * Mutable holder for one recorded transaction, whose getters TransferFragment reads to format each
 * entry with EmergencyHelper.formatTransactionLine.
 */
package elvovio.android.bibliofil.emergency;

public class TransactionEntry {

    private int id;
    private String title;
    private String type;
    private String unit;
    private String action;
    private String date;
    private String time;
    private int count;
    private String remark;

    /**
     * Every field starts at -1 or "-1", so a value never given through its setter reads as -1;
     * count is an int and becomes text only when formatted.
     */
    TransactionEntry(){
        id = -1;
        title = "-1";
        type = "-1";
        unit = "-1";
        action = "-1";
        date = "-1";
        time = "-1";
        count = -1;
        remark = "-1";
    }

    String getAction(){
        return action;
    }
    int getCount(){
        return count;
    }
    String getTime(){
        return time;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    String getUnit(){
        return unit;
    }

    String getType(){
        return type;
    }
    String getDate(){
        return date;
    }

    void setAction(String action) {
        this.action = action;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setTime(String time) {
        this.time = time;
    }

    void setId(int id) {
        this.id = id;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    void setType(String type) {
        this.type = type;
    }

    void setDate(String date) {
        this.date = date;
    }
}
