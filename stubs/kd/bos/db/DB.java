package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.xdb.exception.XdbException;

/**
 * Stand-in for the host platform's database access: runs SQL over JDBC on the current account's
 * own database. The JDBC URL comes from the setting (system property) "kd.db.url", a pattern
 * that String.format fills with the tenant id and the account id; by default an H2 database in
 * memory per account.
 */
public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:%s_%s;DB_CLOSE_DELAY=-1";

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new XdbException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            return stmt.execute();
        } catch (Exception e) {
            throw new XdbException(e);
        }
    }

    private static Connection getConnection() throws Exception {
        RequestContext ctx = RequestContext.get();
        String url = String.format(System.getProperty("kd.db.url", DEFAULT_URL), ctx.getTenantId(), ctx.getAccountId());
        return DriverManager.getConnection(url);
    }
}
