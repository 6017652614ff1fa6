package kd.bos.dc.api.model;

/**
 * Stand-in for the host platform's account (data centre) model: a tenant and one of its accounts.
 */
public class Account {
    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
