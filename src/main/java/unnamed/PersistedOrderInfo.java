/*
 * Serializes an order record through Externalizable in a fixed order: label, description, an item
 * count and that many strings, two optional strings each preceded by a presence flag, then the
 * enabled flag. readExternal must read exactly the sequence writeExternal writes, so any new field
 * has to go in the same place in both.
 */
package unnamed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class PersistedOrderInfo implements Externalizable {
	public static final long serialVersionUID = 1L;

	public PersistedOrderInfo() {
	}

	public String label = "";
	public String description = "";
	public List<String> items = new ArrayList<String>();
	public String optionalText = "";
	public boolean hasOptionalText;
	public boolean enabled = false;
	public String optionalNote = "";
	public boolean hasOptionalNote;

	@Override
	public void readExternal(ObjectInput input) throws IOException {
		this.label = input.readUTF();
		this.description = input.readUTF();

		int itemCount = input.readInt();
		// Items are appended to the existing list, so reading into an instance that already holds
		// items keeps them.
		for (int i = 0; i < itemCount; i++) {
			this.items.add(input.readUTF());
		}

		// When the flag is false, the field keeps its empty-string default and its has-flag stays
		// false.
		if (input.readBoolean()) {
			this.optionalText = input.readUTF();
			this.hasOptionalText = true;
		}

		if (input.readBoolean()) {
			this.optionalNote = input.readUTF();
			this.hasOptionalNote = true;
		}

		this.enabled = input.readBoolean();
	}

	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeUTF(this.label);
		output.writeUTF(this.description);

		int itemCount = getItemCount();
		output.writeInt(itemCount);
		for (int i = 0; i < itemCount; i++) {
			output.writeUTF(this.items.get(i));
		}

		output.writeBoolean(this.hasOptionalText);
		if (this.hasOptionalText) {
			output.writeUTF(this.optionalText);
		}

		output.writeBoolean(this.hasOptionalNote);
		if (this.hasOptionalNote) {
			output.writeUTF(this.optionalNote);
		}

		output.writeBoolean(this.enabled);
	}
}
