/*
 * Shows chat messages in a RecyclerView, one TextView per row holding "sender: text" with the
 * sender name and colon coloured. RecyclerView inflates rows through onCreateViewHolder and fills
 * them through onBindViewHolder. The message list is read live, so changes to it need a notify
 * call on the adapter.
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

//Set up Chat item views, content presentation, and Views
public class MessageAdapter extends RecyclerView.Adapter {
    //Instance variables
    private List<ChatMessage> messages;
    private Context context;

    public MessageAdapter(List<ChatMessage> messages, Context ctx) {
        this.messages = messages;
        context = ctx;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMessage((MessageViewHolder)viewHolder, position);
    }

    //Setup chat item styles and content based on position
    public void bindMessage(final MessageViewHolder viewHolder, final int position) {
        ChatMessage message = messages.get(position);

        // Concatenation turns the Spanned from Html.fromHtml into plain text, so tags in the
        // message are reduced to their text and no HTML styling survives.
        String msg = message.sender() + ": " + Html.fromHtml(message.htmlText());
        Spannable spannable = new SpannableString(msg);
        // The span runs from 0 to the sender length + 1, covering the name and the colon. For
        // sender "Ann" it colours "Ann:" (indices 0 to 3) but not the following space.
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBoxBackground2)), 0, message.sender().length()+1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.chatText.setText(spannable);

        Logger.info("Trivia", "message : "+position);
    }

    //Link up chat item elements
    public MessageAdapter.MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_item, parent, false);

        return new MessageViewHolder(itemView);
    }

    //Link up chat item views
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView chatText;

        public MessageViewHolder(View v) {
            super(v);

            chatText = v.findViewById(R.id.chatitem);
        }
    }
}
