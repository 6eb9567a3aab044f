/*
 * Handles the OK button of the assignment dialog in CreateOrderActivity: it saves both entered
 * values as settings, then takes the first field as it stands or, when that is empty, requires the
 * phone field to parse as a valid mobile number for the region of the saved country code. The
 * accepted value is shown in idbortEditText and the dialog is closed; a rejected phone shows an
 * error and leaves the dialog open.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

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
		activity.app.saveSetting("naznachit_poz",idBortS);

		final EditText telefon = (EditText) activity.dialog.findViewById(R.id.editText2);
		String telefonS = telefon.getText().toString();
		activity.app.saveSetting("naznachit_phone",telefonS);

		if(idBortS.equals("")) {
			// проверка на верность телефона
			// если телефон в неверном формате - выдаем ошибку и ничего не делаем
			String kod_strani = activity.app.getSetting("kod_strani").replace("+","");
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			boolean isValid = false;
			PhoneNumberUtil.PhoneNumberType pnt = null;
			try {
				// The country code setting has its plus sign removed and is parsed as an integer,
				// so "+7" becomes 7; a non-numeric setting throws NumberFormatException.
				Phonenumber.PhoneNumber phone = phoneUtil.parse(telefonS, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(kod_strani)));
				isValid = phoneUtil.isValidNumber(phone);
				pnt = phoneUtil.getNumberType(phone);
				String phoneNumber = String.valueOf(phone.getCountryCode());
				String regionCode = String.valueOf(phone.getNationalNumber());
			} catch (NumberParseException pe) {
				pe.printStackTrace();
			}
			catch (NullPointerException npe){
				npe.printStackTrace();
			}
			catch (NumberFormatException nfe){
				nfe.printStackTrace();
			}

			boolean isMobile = false;
			// Only MOBILE and FIXED_LINE_OR_MOBILE numbers pass; a valid fixed-line number is
			// still rejected.
			if (isValid && (PhoneNumberUtil.PhoneNumberType.MOBILE == pnt || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == pnt)) {
				isMobile = true;
			}
			if(!isMobile) {
				String errorText = activity.app.getStr(R.string.error);
				activity.app.showMessage(errorText, "Телефон введен в неправильном формате. Исправьте.", activity);
				return;
			}

			// The phone number then stands in the displayed field in place of the empty id.
			idBortS=telefonS;
		} else {
			// With an id entered, the stored phone is cleared, so only one of the two settings is
			// kept.
			activity.app.saveSetting("naznachit_phone","");
		}
		/* end naznachit */
		TextView idbortEditText = activity.findViewById(R.id.idbortEditText);
		idbortEditText.setText(idBortS);
		activity.dialog.dismiss();
	}
}
