/*
 * Binds each ChatClientItem to a recycled or newly inflated chat_client_item row. The item's own
 * flag sets the row's alignment, the bubble colour and the footer text.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import telsanix.isq.R;

/**
 * Rows of the client chat: the driver's own messages on the right with their delivery ticks, the
 * client's on the left with the sender's name.
 */
public class ChatClientAdapter extends ArrayAdapter<ChatClientItem> {

	public ChatClientAdapter(Context context, List<ChatClientItem> items) {
		super(context, R.layout.chat_client_item, items);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A row passed back for reuse is rebound in full, because every property set below depends
		// on the item.
		View v = row != null ? row : LayoutInflater.from(getContext()).inflate(R.layout.chat_client_item, parent, false);
		ChatClientItem item = getItem(position);
		LinearLayout bubble = (LinearLayout) v.findViewById(R.id.chatBubble);
		((LinearLayout) v).setGravity(item.own ? Gravity.END : Gravity.START);
		bubble.setBackgroundColor(item.own ? Color.rgb(220, 248, 198) : Color.rgb(235, 235, 235));
		((TextView) v.findViewById(R.id.chatText)).setText(item.text);
		// Statuses "2" and "3" get a double tick and any other value gets a single one. Ticks
		// appear only on own messages, as date + " ✓✓".
		String ticks = item.status.equals("2") || item.status.equals("3") ? " \u2713\u2713" : " \u2713";
		((TextView) v.findViewById(R.id.chatDate)).setText(item.own ? item.date + ticks : item.sender + "  " + item.date);
		return v;
	}
}
