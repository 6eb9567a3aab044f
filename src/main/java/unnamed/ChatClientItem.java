/*
 * Plain holder of one chat message's fields, filled in the constructor in parameter order and read
 * by ChatClientAdapter.
 */
package unnamed;

/** One message of the chat with the client of the current order (a row of the app's clientChat). */
public class ChatClientItem {

	public String date;
	/** 1 sent, 2 delivered, 3 read. */
	public String status;
	public String text;
	public String photo;
	/** The driver's own message rather than the client's. */
	public boolean own;
	public String phone;
	public String orderId;
	/**
	 * Shown before the date only on the client's messages; own messages show delivery ticks in its
	 * place.
	 */
	public String sender;

	public ChatClientItem(String date, String status, String text, String photo, boolean own, String phone, String orderId, String sender) {
		this.date = date;
		this.status = status;
		this.text = text;
		this.photo = photo;
		this.own = own;
		this.phone = phone;
		this.orderId = orderId;
		this.sender = sender;
	}
}
