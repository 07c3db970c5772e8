package kd.bos.db;

/** Stand-in for the platform's database route: every route leads to the one JDBC database of DB. */
public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
