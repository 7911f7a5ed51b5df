/*
 * A mutable holder that a tag reader fills field by field through setters and that later code
 * reads back; LibraryLookup, for example, reads the barcode and stores the server's answer in
 * lookupStatus. Most fields start at a "not set" marker: -1 for numbers, "-1" or an empty string
 * for text, and an empty array for the tag id. The two CRC flags are the exception, starting at
 * false and true. isValid and getReadMode derive their answers from these starting values, so a
 * field whose setter is never called keeps its marker.
 */
package model;

/**
 * What was read from a library RFID tag (ISO 15693): the item data of blocks 0-8 and the extended
 * blocks, the text of a message tag, and the system info (alarm state from the AFI, memory size).
 */
public class NfcInfo {

    /**
     * An empty array rather than null, so getTagId returns null only if a caller sets null.
     */
    private byte[] tagId = new byte[0];
    private String serialHex = "";
    private int version = -1;
    private int typeOfUsage = -1;
    private int numberOfParts = -1;
    private int partNumber = -1;
    private boolean crcConfirmed = false;
    /**
     * Unlike crcConfirmed, this starts true, so a read with no extended blocks is judged on the
     * main CRC alone unless a reader sets it false.
     */
    private boolean extendedCrcConfirmed = true;
    /**
     * The value "-1" marks an id that was never read, and isValid rejects it as well as an empty
     * id.
     */
    private String primaryId = "-1";
    private String extendedPrimaryId = "";
    private String languageCode = "-1";
    private String libraryCode = "-1";
    private int titleNumber = -1;
    private int eksemplarNumber = -1;
    private String department = "";
    private String location = "";
    private String statusText = "";
    /**
     * Stays -1 until a read time is set; getReadMode looks at this value alone.
     */
    private long lastRead = -1;
    private long timestamp = -1;
    /** 1 alarm on (checked out), 0 off (checked in), -1 unknown or not read. */
    private int alarmState = -1;
    private int blockCount = -1;
    private int blockSize = -1;
    /**
     * Stays -1 until a lookup runs. LibraryLookup also stores -1 when the server cannot be reached
     * or gives no plain number.
     */
    private int lookupStatus = -1;

    /**
     * A complete read: the CRC (and the extended CRC) confirmed and an item id present.
     */
    public boolean isValid() {
        // For example, crcConfirmed true, the extended flag left at its default true and primaryId
        // "12345" give true. The same values with primaryId still "-1" give false.
        return crcConfirmed && extendedCrcConfirmed && !"".equals(primaryId) && !"-1".equals(primaryId);
    }

    /**
     * 1 for a tag that was read over NFC, 0 for data that never came from a tag.
     */
    public int getReadMode() {
        // Any lastRead other than -1 counts as read over NFC, including 0.
        return lastRead != -1 ? 1 : 0;
    }

    public byte[] getTagId() {
        return tagId;
    }

    public void setTagId(byte[] tagId) {
        this.tagId = tagId;
    }

    public void setSerialHex(String serialHex) {
        this.serialHex = serialHex;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Several getters are named differently from their setters: getUsageType and setTypeOfUsage,
     * getBarcode and setPrimaryId, getTagValue and setExtendedPrimaryId, and getPartsInItem and
     * setNumberOfParts.
     */
    public int getUsageType() {
        return typeOfUsage;
    }

    public void setTypeOfUsage(int typeOfUsage) {
        this.typeOfUsage = typeOfUsage;
    }

    public int getPartsInItem() {
        return numberOfParts;
    }

    public void setNumberOfParts(int numberOfParts) {
        this.numberOfParts = numberOfParts;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public boolean isCrcConfirmed() {
        return crcConfirmed;
    }

    public void setCrcConfirmed(boolean crcConfirmed) {
        this.crcConfirmed = crcConfirmed;
    }

    public boolean isExtendedCrcConfirmed() {
        return extendedCrcConfirmed;
    }

    public void setExtendedCrcConfirmed(boolean extendedCrcConfirmed) {
        this.extendedCrcConfirmed = extendedCrcConfirmed;
    }

    /**
     * Returns primaryId, the id that LibraryLookup sends to the library server.
     */
    public String getBarcode() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public String getTagValue() {
        return extendedPrimaryId;
    }

    public void setExtendedPrimaryId(String extendedPrimaryId) {
        this.extendedPrimaryId = extendedPrimaryId;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLibraryCode() {
        return libraryCode;
    }

    public void setLibraryCode(String libraryCode) {
        this.libraryCode = libraryCode;
    }

    public int getTitleNumber() {
        return titleNumber;
    }

    public void setTitleNumber(int titleNumber) {
        this.titleNumber = titleNumber;
    }

    public int getEksemplarNumber() {
        return eksemplarNumber;
    }

    public void setEksemplarNumber(int eksemplarNumber) {
        this.eksemplarNumber = eksemplarNumber;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getLookupStatus() {
        return lookupStatus;
    }

    public void setLookupStatus(int lookupStatus) {
        this.lookupStatus = lookupStatus;
    }
}
