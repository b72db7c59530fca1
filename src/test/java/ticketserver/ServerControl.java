package ticketserver;

import org.json.JSONObject;

/** What only tests may do to the stand-in: mark a booking paid, change its start-up data. */
public final class ServerControl {

    private ServerControl() {
    }

    public static void pagar(TicketServer server, String ref) {
        server.pagadas.add(ref);
    }

    public static JSONObject datos(TicketServer server) {
        return server.datos;
    }
}
