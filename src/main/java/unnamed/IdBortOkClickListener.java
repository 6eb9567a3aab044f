package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

public class IdBortOkClickListener implements View.OnClickListener {
	public final CreateOrderActivity activity;
	public IdBortOkClickListener(CreateOrderActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		final EditText idBort = (EditText) activity.dialog.findViewById(R.id.editText1);
		String idBortS = idBort.getText().toString();
		// Both inputs are saved before validation, so a rejected phone is still kept.
		activity.app.saveSetting("naznachit_poz",idBortS);

		final EditText telefon = (EditText) activity.dialog.findViewById(R.id.editText2);
		String telefonS = telefon.getText().toString();
		activity.app.saveSetting("naznachit_phone",telefonS);

		// With no id entered, the phone becomes the value and must be a valid mobile number.
		if(idBortS.equals("")) {
			// проверка на верность телефона
			// если телефон в неверном формате - выдаем ошибку и ничего не делаем
			String kod_strani = activity.app.getSetting("kod_strani").replace("+","");
			PhoneUtil phoneUtil = PhoneUtil.getInstance();
			boolean isValid = false;
			PhoneUtil.NumberType pnt = null;
			try {
				ParsedPhone phone = phoneUtil.parse(telefonS, phoneUtil.regionCodeFor(Integer.parseInt(kod_strani)));
				isValid = phoneUtil.isValidNumber(phone);
				pnt = phoneUtil.getNumberType(phone);
				String phoneNumber = String.valueOf(phone.countryCode);
				String regionCode = String.valueOf(phone.nationalNumber);
			} catch (PhoneParseException pe) {
				pe.printStackTrace();
			}
			catch (NullPointerException npe){
				npe.printStackTrace();
			}
			catch (NumberFormatException nfe){
				nfe.printStackTrace();
			}

			boolean isMobile = false;
			// Only MOBILE or FIXED_LINE_OR_MOBILE numbers are accepted.
			if (isValid && (PhoneUtil.NumberType.MOBILE == pnt || PhoneUtil.NumberType.FIXED_LINE_OR_MOBILE == pnt)) {
				isMobile = true;
			}
			if(!isMobile) {
				String errorText = activity.app.getStr(R.string.error);
				activity.app.showMessage(errorText, "Телефон введен в неправильном формате. Исправьте.", activity.context);
				// The dialog stays open so the user can correct the phone.
				return;
			}

			idBortS=telefonS;
		} else {
			// An entered id clears the saved phone.
			activity.app.saveSetting("naznachit_phone","");
		}
		/* end naznachit */
		TextView idbortEditText = activity.findViewById(R.id.idbortEditText);
		idbortEditText.setText(idBortS);
		activity.dialog.dismiss();
	}
}
