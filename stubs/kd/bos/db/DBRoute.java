package kd.bos.db;

/**
 * Stand-in for the host platform's database route. Every route leads to the current account's own
 * database (see DB), so the route key is not kept.
 */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
