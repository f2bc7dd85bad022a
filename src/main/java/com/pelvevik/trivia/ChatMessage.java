package com.pelvevik.trivia;

//One chat line: who sent it and the message text, which MessageAdapter shows through Html.fromHtml
public class ChatMessage {
    private final String sender;
    private final String message;

    public ChatMessage(String sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public String sender() {
        return sender;
    }

    //The message as sent; the adapter parses it as HTML
    public String htmlText() {
        return message;
    }
}
