/*
 * One page of conversations; the list starts empty rather than null.
 */
package app.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
    public List<ForumConversation> conversations = new ArrayList<>();
}
