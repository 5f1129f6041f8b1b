/*
 * Holds a signal string plus optional message text and up to two objects. Each constructor sets
 * only the fields it takes and leaves the rest null.
 */
package com.ixvero.android.events;

public class GenericEvent {

    public String signalText;
    public String messageText;
    public Object object;
    public Object object2;

    public GenericEvent(String title)
    {
        this.signalText = title;
    }

    public GenericEvent(String title, String messageText)
    {
        this.signalText = title;
        this.messageText = messageText;
    }

    public GenericEvent(String title, String messageText, Object object)
    {
        this.signalText = title;
        this.messageText = messageText;
        this.object = object;
    }

    /**
     * A String second argument picks the (String, String) overload instead and fills messageText,
     * so passing a string as object needs a cast to Object.
     */
    public GenericEvent(String title, Object object)
    {
        this.signalText = title;
        this.object = object;
    }

    public GenericEvent(String title, Object object, Object object2)
    {
        this.signalText = title;
        this.object = object;
        this.object2 = object2;
    }


}
