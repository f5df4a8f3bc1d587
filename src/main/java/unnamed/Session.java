package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the messenger server: sends packets, and reads frames into messages on its
 * own thread. A frame with header bytes is a reply section (header byte 1 marks the last one).
 */
final class Session
    implements Runnable
{

    Session(InputStream i, OutputStream o)
    {
        in = new DataInputStream(i);
        out = o;
    }

    /** Connects to the server named by settings 240 (host) and 241 (port) and logs in. */
    static void open() throws IOException
    {
        StreamConnection c = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(Settings.getString(240)).append(":").append(Settings.getString(241)).toString());
        connection = new Session(c.openInputStream(), c.openOutputStream());
        // The reader starts before the login goes out, so the server's first frames are not left
        // unread.
        new Thread(connection).start();
        connection.send(new Packet(Settings.getString(254), 1000, new byte[0], new byte[0]));
    }

    /** Ends the connection, untold, so that the server logs the user out. */
    static void close()
    {
        // The field is cleared before the stream closes, so if the reader then fails it finds
        // itself no longer current and posts nothing.
        Session s = connection;
        connection = null;
        if(s != null)
            try
            {
                s.out.close();
            }
            catch(IOException e)
            {
            }
    }

    /**
     * Synchronized so frames sent from different threads never interleave. A write error is posted
     * as event 1 and never thrown.
     */
    synchronized void send(Packet packet)
    {
        try
        {
            out.write(packet.frame);
            out.flush();
        }
        catch(IOException e)
        {
            Events.post(1, new StringBuffer().append("Send failed: ").append(e.getMessage()).toString());
        }
    }

    /** Puts the request on the pending list and sends its query, both before any reply or check sees it. */
    void start(Request request)
    {
        // Holding the lock while the query goes out keeps reply(), which takes the same lock on
        // the reader thread, from seeing an answer before the request is listed.
        synchronized(pending)
        {
            pending.addElement(request);
            request.sendQuery();
        }
    }

    public void run()
    {
        try
        {
            while(true)
            {
                // Each frame starts with its length. The end of the stream, or a short frame, ends
                // the loop through the IOException.
                byte frame[] = new byte[Bytes.readNumber(in)];
                in.readFully(frame);
                DataInputStream d = Bytes.openStream(frame);
                int type = Bytes.readNumber(d);
                // Four bytes not used here are skipped.
                d.readInt();
                byte header[] = new byte[d.readUnsignedByte()];
                d.readFully(header);
                // The data is what is left once the seven fixed bytes and the header are taken
                // off. A 20-byte frame with a 3-byte header leaves 10 bytes.
                byte data[] = new byte[frame.length - 7 - header.length];
                d.readFully(data);
                // Frames with no header are pushed by the server and go to dispatch.
                if(header.length > 0)
                    reply(new ReplyMessage(type, data, header[0] == 1));
                else
                    dispatch(type, Bytes.openStream(data));
            }
        }
        catch(IOException e)
        {
            // Only the current session reports the loss. close() and message 1002 clear the field
            // first so that nothing is reported.
            if(connection == this)
                Events.post(1, "Connection closed");
        }
    }

    /** Hands a reply section to the oldest request whose answer has not ended. */
    private void reply(ReplyMessage message)
    {
        synchronized(pending)
        {
            // A request whose answer has ended but that is not yet ready stays listed and is
            // skipped. With no request waiting, the section is dropped.
            for(int i = 0; i < pending.size(); i++)
            {
                Request r = (Request)pending.elementAt(i);
                if(r.answered)
                    continue;
                r.handleResponse(message);
                // Only the last section ends an answer, so earlier sections keep the request first
                // in line.
                if(message.last)
                    if(r.isReady())
                        pending.removeElementAt(i);
                    else
                        r.answered = true;
                break;
            }
        }
        Roster.refresh();
    }

    private void dispatch(int type, DataInputStream d) throws IOException
    {
        switch(type)
        {
        case 1001: // contact list: count, then number and online byte each
            Vector v = new Vector();
            for(int n = Bytes.readNumber(d); n > 0; n--)
                v.addElement(new Contact(Bytes.readString(d), d.readByte() != 0));
            Roster.instance.setContacts(v);
            StatusRequest.loggedIn = true;
            start(new StatusRequest(Settings.getString(254), Settings.getString(254)));
            Events.post(2, null);
            break;

        case 1002: // the server does not know the own number (and closes, untold)
            connection = null;
            Events.post(3, null);
            break;

        case 1010: // a contact logged in (1) or out (0)
            Contact c = Roster.find(Bytes.readString(d));
            // Numbers not on the roster are ignored. The rest of the frame stays unread, which is
            // harmless because each frame has a stream of its own.
            if(c != null)
            {
                c.online = d.readByte() != 0;
                c.blink();
            }
            break;
        }
    }

    static Session connection;
    static boolean loggedIn;
    static String nickname;
    final Vector pending = new Vector();
    private final DataInputStream in;
    private final OutputStream out;
}
