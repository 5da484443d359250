package pk.com.fenririx.gasiscash;

/* A registered account: its id (consumer number) and the cell number given for it */
public class Consumer {
    final String accountId;
    private final String cellNo;

    public Consumer(String accountId, String cellNo) {
        this.accountId = accountId;
        this.cellNo = cellNo;
    }

    public String getCellNo() {
        return cellNo;
    }
}
