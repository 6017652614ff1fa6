package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the host platform's account registry. The accounts come from the setting
 * (system property) "kd.accounts": "tenantId:accountId" pairs separated by commas, read anew on
 * each call.
 */
public class AccountUtils {

    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String pair : System.getProperty("kd.accounts", "").split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2) {
                accounts.add(new Account(parts[0], parts[1]));
            }
        }
        return accounts;
    }
}
