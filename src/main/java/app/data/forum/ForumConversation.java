package app.data.forum;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    public String title;
    /** The user name of the one who started it; a key of users. */
    public String author;
    public Date date;
    /** Per user name, the server's user data: "username" (bytes), "icon_url". */
    public HashMap<String, Object> users;
}
