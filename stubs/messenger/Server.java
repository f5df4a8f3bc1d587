// Stand-in for the messenger's server, which can't be had: a small TCP server that reads a users
// file, logs users in by number, sends each one its contact list (every other user of the file),
// answers the info query (type 2000, sub-type 1202) with the six type-2010 sections built from
// the file, and tells the users online when another logs in or out. It listens on loopback only.
// Frames: 2-byte length of the rest, 2-byte type, 4-byte sender number, 1-byte header length,
// header, data; numbers little-endian, strings a 2-byte length and UTF-8. A reply section has a
// one-byte header, 1 on the last section of an answer.
// Usage: java messenger.Server users-file [port, default 7700] [--omit=230,240 sections left out]
package messenger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Server
{

    /** Reads the users file (number|nickname|first|last|e-mail|city|phone|mobile|age|gender|birthday d.m.y|homepage|company|position|about|code:text;...). */
    public Server(String file, int port, String omit) throws IOException
    {
        for(String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
            if(!line.trim().isEmpty() && !line.startsWith("#"))
            {
                String u[] = Arrays.copyOf(line.split("\\|", -1), 16);
                for(int i = 0; i < 16; i++)
                    u[i] = u[i] == null ? "" : u[i].trim();
                users.put(u[0], u);
            }
        this.omit = omit;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try
            {
                while(true)
                {
                    Socket s = socket.accept();
                    new Thread(() -> serve(s)).start();
                }
            }
            catch(IOException e)
            {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String args[]) throws Exception
    {
        Server server = new Server(args[0], args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : 7700,
            args[args.length - 1].startsWith("--omit=") ? args[args.length - 1].substring(7) : "");
        System.out.println("Messenger server stand-in on port " + server.socket.getLocalPort() + ", " + server.users.size() + " users");
        Thread.currentThread().join();
    }

    private void serve(Socket s)
    {
        String me = null;
        try
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while(true)
            {
                byte f[] = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(f);
                ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                int type = b.getShort() & 0xffff;
                String owner = Long.toString(b.getInt() & 0xffffffffL);
                b.position(b.position() + 1 + b.get(b.position()));
                if(type == 1000)
                {
                    if(me != null || !users.containsKey(owner))
                    {
                        send(out, 1002, new byte[0], new byte[0]);
                        break;
                    }
                    me = owner;
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    synchronized(online)
                    {
                        number(list, users.size() - 1);
                        for(String n : users.keySet())
                            if(!n.equals(me))
                            {
                                string(list, n);
                                list.write(online.containsKey(n) ? 1 : 0);
                            }
                        send(out, 1001, new byte[0], list.toByteArray());
                        online.put(me, out);
                        status(me, 1);
                    }
                }
                else if(type == 2000 && me != null && (b.getShort() & 0xffff) == 1202)
                    answer(out, me, Long.toString(b.getInt() & 0xffffffffL));
            }
        }
        catch(IOException e)
        {
        }
        if(me != null)
            synchronized(online)
            {
                online.remove(me);
                status(me, 0);
            }
        try
        {
            s.close();
        }
        catch(IOException e)
        {
        }
    }

    /** Tells every other user online that n logged in (1) or out (0). */
    private void status(String n, int on)
    {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        string(d, n);
        d.write(on);
        for(Map.Entry<String, OutputStream> e : online.entrySet())
            if(!e.getKey().equals(n))
                try
                {
                    send(e.getValue(), 1010, new byte[0], d.toByteArray());
                }
                catch(IOException x)
                {
                }
    }

    /** The sections 200-250 about n (the own-number tail in 200 when n is the asker); for an unknown n only 250 with a failure byte. */
    private void answer(OutputStream out, String me, String n) throws IOException
    {
        String u[] = users.get(n);
        List<ByteArrayOutputStream> sections = new ArrayList<>();
        if(u == null)
            sections.add(section(250, 20));
        else
        {
            ByteArrayOutputStream d = section(200, 10);
            for(String v : new String[] {u[1], u[2], u[3], u[4], u[5], "", u[6], "", "", u[7]})
                string(d, v);
            if(n.equals(me))
            {
                string(d, "");
                number(d, 0);
                d.write(new byte[3]);
            }
            sections.add(d);
            d = section(210, 10);
            for(String v : new String[] {"", "", "", "", "", ""})
                string(d, v);
            number(d, 0);
            for(String v : new String[] {u[12], "", u[13]})
                string(d, v);
            sections.add(d);
            d = section(220, 10);
            number(d, u[8].isEmpty() ? 0 : Integer.parseInt(u[8]));
            d.write(u[9].equals("f") ? 1 : u[9].equals("m") ? 2 : 0);
            string(d, u[11]);
            String date[] = (u[10].isEmpty() ? "0.0.0" : u[10]).split("\\.");
            number(d, Integer.parseInt(date[2]));
            d.write(Integer.parseInt(date[1]));
            d.write(Integer.parseInt(date[0]));
            sections.add(d);
            d = section(230, 10);
            string(d, u[14]);
            sections.add(d);
            d = section(240, 10);
            String interests[] = u[15].isEmpty() ? new String[0] : u[15].split(";");
            d.write(interests.length);
            for(String v : interests)
            {
                number(d, Integer.parseInt(v.substring(0, v.indexOf(':'))));
                string(d, v.substring(v.indexOf(':') + 1));
            }
            sections.add(d);
            sections.add(section(250, 10));
        }
        List<byte[]> sent = new ArrayList<>();
        for(ByteArrayOutputStream d : sections)
            if(!("," + omit + ",").contains("," + (d.toByteArray()[0] & 0xff) + ","))
                sent.add(d.toByteArray());
        for(int i = 0; i < sent.size(); i++)
            send(out, 2010, new byte[] {(byte)(i == sent.size() - 1 ? 1 : 0)}, sent.get(i));
    }

    /** A section's start: its 2-byte code, then the result byte (10 = found). */
    private static ByteArrayOutputStream section(int code, int result)
    {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        number(d, code);
        d.write(result);
        return d;
    }

    private static void send(OutputStream out, int type, byte header[], byte data[]) throws IOException
    {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        number(f, 7 + header.length + data.length);
        number(f, type);
        f.write(new byte[4]);
        f.write(header.length);
        f.write(header);
        f.write(data);
        synchronized(out)
        {
            out.write(f.toByteArray());
            out.flush();
        }
    }

    private static void number(ByteArrayOutputStream d, int v)
    {
        d.write(v);
        d.write(v >> 8);
    }

    private static void string(ByteArrayOutputStream d, String s)
    {
        byte b[] = s.getBytes(StandardCharsets.UTF_8);
        number(d, b.length);
        d.write(b, 0, b.length);
    }

    public final ServerSocket socket;
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, OutputStream> online = new HashMap<>();
    private final String omit;
}
