/*
 * Meters the fare for one taxi order. processLocation filters each GPS fix and hands it to
 * onLocationChanged, which measures the step from a saved anchor point and passes it to
 * updateTrack. updateTrack uses speed and stop timers to decide whether the step is charged by
 * distance (calcDistancePrice with getTarifForDistance and the km table in getZonePrice) or by
 * waiting time, adds it to priceSum and priceTime, and calls calcPrice for the displayed fare.
 * Tariffs arrive as a string array in parseParams and are kept in a per-order key-value store
 * through saveData2, saveTarifs and restoreState. The running state is written as one JSON
 * snapshot by saveTaxometr after every step and read back by loadState. All state lives in shared
 * public fields, and most methods catch and log their own exceptions instead of throwing.
 */
package unnamed;

import android.location.Location;
import android.net.ParseException;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;

public class TaxiMeter {
	/**
	 * Prefix of the per-order store name; every helper that uses it appends orderId, so changing
	 * orderId switches which store is read and written.
	 */
	private static final java.lang.String NAME_TAX_DATA = "tax_data";
	private static final java.lang.String NAME_TAX_DATA2 = "tax_data2";

	public String currentZoneId;
	public int roundPriceNumber;
	public double tarifPerKmMg;
	public double maxZoneDistance;
	public long tempTimeSample;
	public double distanceSumMg;
	public String tarifId;
	public double fixPrice2;
	public double shownSmsFee;
	public double discountStart;
	public double discountAmount;
	public Timer timer;
	public double optionFix;
	public double optionPercent;
	public double freeAmount;
	public boolean routeTarif;
	public JSONObject routesTable;
	public double fixedTarif;
	/**
	 * Holds 1 while fare metering runs, and onLocationChanged ignores fixes for any other value;
	 * parseParams sets it for a new order, loadState restores it from the snapshot, or
	 * setCalcStarted sets it directly.
	 */
	public volatile int calcStarted;
	public double pointSurcharge;
	public double fixPrice;
	public double plusAmount;
	public String startZonesId;
	/**
	 * Offset in milliseconds between GPS fix time and device time, recorded at the first fix; 0
	 * means not recorded yet, so updateTimeOffset stores an exact 0 offset as -1.
	 */
	public long timeOffset = 0;
	/**
	 * lastLatitude and lastLongitude hold the previous fix; savedLatitude and savedLongitude are
	 * the anchor that the next step's distance is measured from, and only updateTrack moves it.
	 */
	public double lastLatitude = 0, lastLongitude = 0, savedLatitude = 0, savedLongitude = 0;
	public String title = "", subtitle = "";
	public double minimalTarif = 0, tarifPerKm = 0, tarifPerHour = 0,
			tarifMinWait = 0, pickupFee = 0, preorderFee = 0, discountPercent = 0;
	public long startTimestamp = 0, shiftStartTimestamp = 0;
	public double distanceSum = 0;
	public long timeSum = 0;
	public int shiftTimeSum = 0, shiftElapsed = 0, shiftCounter = 0;
	/**
	 * -1 means no row; resetTaxometr2 sets it back to -1.
	 */
	public long rowId = -1;
	/**
	 * Stored as "lon,lat", as updateTrack builds it; loadState splits it back in that order.
	 */
	public String lastPoint = "";
	/**
	 * lastTimestamp is the wall-clock time in ms from which the next step's duration is measured.
	 * stopStartTime marks when speed fell below the minimum, slowdownStartTime when it rose again
	 * during a stop; 0 means unset for each.
	 */
	public long lastTimestamp = 0, stopStartTime = 0, slowdownStartTime = 0;
	/**
	 * Cumulative distance seen by calcDistancePrice, compared against freeDistance so that only
	 * the part past it is charged.
	 */
	public double savedDistanceSum = 0;
	/**
	 * Becomes true once priceTime exceeds sampleLimit; after that, waiting is charged at
	 * freeWaitSeconds per hour instead of tarifPerHour.
	 */
	public boolean limitExceeded = false;
	public int calcSamplesAndDistance = 0;
	/**
	 * Set to 1 once the free distance is crossed or minTime is reached; with 1, calcDistancePrice
	 * charges every step in full.
	 */
	public int minimalWorked = 0;
	public long prevSlowdownTime = 0, sampleTime = 0;
	public long orderId = 0;
	public int fixCount = 0;
	/**
	 * Milliseconds of waiting actually charged, plus any tempTimeSample amounts that were taken
	 * into the price.
	 */
	public long timeCharged = 0;
	public int idleTime = 0, idleTimeTotal = 0;
	public long lastLocationElapsed = 0;
	public String mGpsLog = "";
	public double tarifSwitchDistance = 0, tarifPerKmAfterBorder = 0;
	public String description = "";
	public long lastLocationWall = 0;
	public double minSpeed = 0;
	public int sampleInterval = 0;
	public double freeDistance = 0;
	public int secondDiscount = 0, timeUp = 0, sampleLimit = 0, minTime = 0;
	/**
	 * priceSum is the distance part and priceTime the waiting part of the running fare;
	 * currentPrice is their sum rounded to six places and is the metered base that calcPrice uses.
	 */
	public double priceSum = 0, priceTime = 0, currentPrice = 0, pickupPrice = 0, lastDistanceSum = 0, pricePN = 0;
	public int timeShiftFree = 0, freeWaitSeconds = 0;
	public double priceMarkup = 0, smsFee = 0, penalty = 0;
	public String serviceName = "";
	public int minTimeSecond = 0;
	public double radiusFromPointB = 0, pointBX = 0, pointBY = 0;
	public double fixPriceRoute = 0, fixPricePickup = 0, tmpPricePickup = 0, tmpPriceRoute = 0;
	public double priceRoute = 0, idlePrice = 0, preliminaryTarif = 0;
	public int timeShift = 0;
	public double driverMinimal = 0, preorderShiftPrice = 0, priceZonesExtraAddress = 0,
			priceDifference = 0, priceZones = 0, bonus = 0;
	public boolean pointCalcPending = false;
	/**
	 * Zone ids committed by finishZonePatch, in the order they were settled.
	 */
	public JSONArray zonePatchArray = new JSONArray();
	public double hybridPrice = 0, driverHybridPrice = 0, driverKmPrice = 0;
	/**
	 * JSON object that maps distance thresholds to km prices, read by getZonePrice; "" or "null"
	 * means there is no table.
	 */
	public String kmTableJson = "";
	public String extraInfo = "";
	public OsmandApplication osmandApp;
	public SimpleDateFormat dateFormat;

	/**
	 * Combines the metered price with fees, surcharges, zone prices and discounts into the fare
	 * shown. take_time_if_no_gps enables subtracting freeAmount, and skipHybrid disables the
	 * second hybrid branch. Several inputs are re-read from osmandApp on each call. The result is
	 * multiplied by osmandApp.priceMultiplier (ignored when 0) and passed through
	 * osmandApp.roundPrice; an exception part-way leaves result at its last assigned value, which
	 * is 0 if the throw happens before the discount step.
	 */
	public double calcPrice(boolean take_time_if_no_gps, boolean skipHybrid) {
		double result = 0;
		try {
			priceZones = osmandApp.priceZones;
			double zonesExtra = osmandApp.zonesExtra;
			priceZonesExtraAddress = osmandApp.priceZonesExtraAddress;

			int timeSumShift = osmandApp.timesumProstoi;
			double timeSumShift2 = timeSumShift / 1000.0;
			JSONObject j = new JSONObject();

			double pricePItog;
			// timesumProstoi is in ms and becomes seconds above. Below prostoiFreeSec nothing is
			// charged and idlePrice keeps its previous value. Example: 150000 ms with 30 free
			// seconds and subtractFreeIdle 1 gives 120 s, which is 2 minutes at tarifMinWait.
			if (!(timeSumShift2 >= osmandApp.prostoiFreeSec)) {
				pricePItog = 0;
			} else {
				if (osmandApp.subtractFreeIdle == 1) {
					timeSumShift2 = timeSumShift2 - osmandApp.prostoiFreeSec;
				}
				pricePItog = (timeSumShift2 / 60.0) * tarifMinWait; // цена за время
				idlePrice = pricePItog;
			}

			// A positive fixPrice2 fixes the fare: only the waiting charge, preorderShiftPrice and
			// penalty are added and bonus is subtracted. The early return skips the SMS fee, the
			// threshold discount, freeAmount and priceMultiplier.
			if (fixPrice2 > 0) {
				double fixedPrice = round(fixPrice2 + pricePItog + preorderShiftPrice + penalty - bonus);
				if (osmandApp.debugMode) {
					j.put("priceU", fixedPrice);
					j.put("fix_price2", fixPrice2);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("function", "calcPrice");
					j.put("hu", "fix_price2>0");
				}
				return osmandApp.roundPrice(fixedPrice);
			}

			double OkruglPrice0;
			// Route branch: calcRoutePrice gives the discounted route price and the fees are added
			// to it. It adds the field idlePrice, not pricePItog, so an earlier waiting charge
			// still counts when the current idle time is below the free threshold.
			if (priceRoute > 0) {
				OkruglPrice0 = calcRoutePrice() + pickupFee + idlePrice + preorderShiftPrice + priceTime + optionFix - bonus;

				if (osmandApp.debugMode) {
					j.put("priceU", OkruglPrice0);
					j.put("price_route", priceRoute);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("skidka2", secondDiscount);
					j.put("option_proc", optionPercent);
					j.put("podacha", pickupFee);
					j.put("priceZones", priceZones);
					j.put("priceT", priceTime);
					j.put("option_fix", optionFix);
					j.put("bonus", bonus);
					j.put("fix_price_podacha", fixPricePickup);
					j.put("function", "calcPrice");
				}
			} else if (hybridPrice != 0 && !osmandApp.extraAddressPressed && fixPrice > 0) {
				// Hybrid branch with a fixed price: priceTime plus fixPrice lose secondDiscount
				// percent. timeShift / 1000 is integer division, so 1500 adds 1. Example:
				// priceTime 100, fixPrice 400 and secondDiscount 10 give 500 - 50 = 450 before
				// pickupFee.
				OkruglPrice0 = (priceTime + fixPrice) - (priceTime + fixPrice) * secondDiscount / 100.0 + pickupFee;
				OkruglPrice0 = round(OkruglPrice0 + timeShift / 1000 + pricePItog + preorderShiftPrice);

				if (osmandApp.debugMode) {
					j.put("priceU", OkruglPrice0);
					j.put("fix_price", fixPrice);
					j.put("priceT", priceTime);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("skidka2", secondDiscount);
					j.put("timeShift", timeShift);
					j.put("podacha", pickupFee);
					j.put("skidka", discountPercent);
					j.put("tarifMinim", minimalTarif);
					j.put("function", "calcPrice");
					j.put("hu", "fix_price>0&&!najali_dop_adress");
				}
			} else if (hybridPrice != 0 && !osmandApp.extraAddressPressed && osmandApp.showPriceHybrid && !skipHybrid) {
				// Same formula as the branch above. It is reached when fixPrice is not positive,
				// showPriceHybrid is set and the caller did not pass skipHybrid.
				OkruglPrice0 = (priceTime + fixPrice) - (priceTime + fixPrice) * secondDiscount / 100.0 + pickupFee;
				OkruglPrice0 = round(OkruglPrice0 + timeShift / 1000 + pricePItog + preorderShiftPrice);

				if (osmandApp.debugMode) {
					j.put("priceU", OkruglPrice0);
					j.put("fix_price", fixPrice);
					j.put("priceT", priceTime);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("skidka2", secondDiscount);
					j.put("timeShift", timeShift);
					j.put("podacha", pickupFee);
					j.put("skidka", discountPercent);
					j.put("tarifMinim", minimalTarif);
					j.put("function", "calcPrice");
					j.put("hu", "fix_price>0&&!najali_dop_adress&&show_price_gibrid");
				}
			} else if (osmandApp.takeTimeIfNoGps == 1) {
				// With a fixPriceRoute present, 0 is written into minimalTarif itself, so later
				// calls and the snapshot written by saveTaxometr also see 0.
				if (fixPriceRoute > 0) {
					minimalTarif = 0;
				}
				double k = currentPrice - currentPrice * secondDiscount / 100.0 + pickupFee;
				double basePrice = round(k + timeShift / 1000 + minimalTarif - minimalTarif * discountPercent / 100.0
						+ pricePItog + preorderShiftPrice + priceZones + priceZonesExtraAddress);
				// tempTimeSample is in ms; dividing by 3.6E06 gives hours, which are priced at
				// tarifPerHour. For example, 900000 ms at 400 per hour adds 100.
				OkruglPrice0 = tempTimeSample / 3.6E06 * tarifPerHour + pricePN + basePrice;
				if (fixPriceRoute > 0) {
					OkruglPrice0 = OkruglPrice0 - bonus;
				}

				if (osmandApp.debugMode) {
					j.put("priceU", OkruglPrice0);
					j.put("curPrice", currentPrice);
					j.put("priceT", priceTime);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("skidka2", secondDiscount);
					j.put("timeShift", timeShift);
					j.put("podacha", pickupFee);
					j.put("skidka", discountPercent);
					j.put("tarifMinim", minimalTarif);
					j.put("priceZones", priceZones);
					j.put("priceZonesDopAdres", priceZonesExtraAddress);
					j.put("tempTimeProbki", tempTimeSample);
					j.put("tarifForHour", tarifPerHour);
					j.put("pricePN", pricePN);
					j.put("function", "calcPrice");
					j.put("hu", "take_time_if_no_gps==1");
				}
			} else {
				if (fixPriceRoute > 0) {
					minimalTarif = 0;
				}
				// Default metered price: currentPrice less secondDiscount percent, plus the
				// minimal tariff less discountPercent, plus fees and zone prices. Example:
				// currentPrice 300, secondDiscount 10, pickupFee 50, minimalTarif 100 and
				// discountPercent 20 give 270 + 50 + 80 = 400 before the other terms.
				double k = currentPrice - currentPrice * secondDiscount / 100.0 + pickupFee;
				OkruglPrice0 = round(k + timeShift / 1000 + minimalTarif - minimalTarif * discountPercent / 100.0
						+ pricePItog + preorderShiftPrice + priceZones + priceZonesExtraAddress + pricePN);
				if (fixPriceRoute > 0) {
					OkruglPrice0 = OkruglPrice0 - bonus;
				}

				if (osmandApp.debugMode) {
					j.put("priceU", OkruglPrice0);
					j.put("curPrice", currentPrice);
					j.put("pricePItog", pricePItog);
					j.put("priceShiftPredz", preorderShiftPrice);
					j.put("skidka2", secondDiscount);
					j.put("timeShift", timeShift);
					j.put("podacha", pickupFee);
					j.put("skidka", discountPercent);
					j.put("tarifMinim", minimalTarif);
					j.put("priceZones", priceZones);
					j.put("priceZonesDopAdres", priceZonesExtraAddress);
					j.put("pricePN", pricePN);
					j.put("function", "calcPrice");
					j.put("hu", "else take_time_if_no_gps==1");
				}
			}

			// The SMS fee applies only to non-fixed fares. It is added when the price exceeds the
			// discounted minimal tariff or alwaysAddSmsFee is 1. For example, minimalTarif 200
			// with discountPercent 10 sets a threshold of 180, so a price of exactly 180 gets no
			// fee unless forced. shownSmsFee records what was added.
			if (fixPrice2 == 0) {
				if (!(OkruglPrice0 > minimalTarif - minimalTarif * discountPercent / 100.0) && osmandApp.alwaysAddSmsFee != 1) {
					shownSmsFee = 0;
				} else {
					OkruglPrice0 += smsFee;
					shownSmsFee = smsFee;
					j.put("zaSMS", smsFee);
				}
			}

			double total;
			// In hybrid mode without a route price or an extra address, fixPriceRoute is left out
			// of the total.
			if (hybridPrice > 0 && priceRoute == 0 && !osmandApp.extraAddressPressed) {
				total = priceMarkup + OkruglPrice0 + penalty + preliminaryTarif + plusAmount;
			} else {
				total = priceMarkup + OkruglPrice0 + penalty + preliminaryTarif + plusAmount + fixPriceRoute;
			}

			// доплата за расстояние за городом
			if (osmandApp.activeOrder != null) {
				// pickupPrice is recomputed only while osmandApp.activeOrder is set; otherwise the
				// value restored by loadState is added unchanged.
				pickupPrice = tarifPerKmMg / 1000.0 * maxZoneDistance;
			}
			total += pickupPrice;

			// Threshold discount, which applies only when both values are nonzero. With
			// discountStart 500 and discountAmount 100, a total of 700 becomes 600, 550 is capped
			// at 500, and 450 is kept.
			if (discountStart != 0 && discountAmount != 0 && total >= discountStart + discountAmount) {
				result = total - discountAmount;
				j.put("razmer_skidki", discountAmount);
				j.put("start_skidki", discountStart);
			} else if (discountStart != 0 && discountAmount != 0 && total >= discountStart) {
				result = discountStart;
				j.put("razmer_skidki", discountAmount);
				j.put("start_skidki", discountStart);
			} else {
				result = total;
			}
			// Amount removed by the threshold discount, which debugInfo shows.
			priceDifference = total - result;

			// freeAmount is taken off only when the caller passes true, and the result is clamped
			// at 0.
			if (take_time_if_no_gps && freeAmount > 0) {
				result = result - freeAmount;
				if (!(result > 0)) {
					result = 0;
				}
			}

			if (osmandApp.debugMode) {
				j.put("priceU2", OkruglPrice0);
				j.put("priceNakrutka", priceMarkup);
				j.put("neustoika", penalty);
				j.put("tarifpredv", preliminaryTarif);
				j.put("plus", plusAmount);
				j.put("fix_price_route", fixPriceRoute);
				j.put("priceItog", result);
				if (osmandApp.debugMode) {
					osmandApp.log(j.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A multiplier of 0 means none is applied.
		double multiplier = osmandApp.priceMultiplier;
		double finalPrice = multiplier != 0 ? result * multiplier : result;
		return osmandApp.roundPrice(finalPrice);
	}

	/**
	 * Chooses the per-km tariff for a step of vDistance. A nonzero fixedTarif wins, then the km
	 * table price for the running distance including this step. After that it depends on vgorode:
	 * 2 gives tarifPerKmMg; any other value gives tarifPerKm, or tarifPerKmAfterBorder once the
	 * running distance passes tarifSwitchDistance, provided the border tariff is nonzero and
	 * differs. Example: switch at 10000, tarifPerKm 30, border tariff 25, distanceSum 9900 and
	 * vDistance 200 give 25.
	 */
	public double getTarifForDistance(double vDistance) {
		if (fixedTarif != 0) {
			return fixedTarif;
		}
		// getZonePrice returns -1 when no row matches, which falls through to the mode-based
		// tariffs.
		double zoneTarif = getZonePrice(distanceSum + vDistance);
		if (zoneTarif != -1) {
			return zoneTarif;
		}
		int cityMode = osmandApp.vgorode;
		double vTarif;
		if (cityMode != 2) {
			double summDistance_ = distanceSum + vDistance;
			boolean promejut_tarif;
			try {
				promejut_tarif = (tarifSwitchDistance != 0) &&
						(summDistance_ > tarifSwitchDistance) &&
						(cityMode != 2) &&
						(tarifPerKmAfterBorder != 0.0) &&
						(tarifPerKm != tarifPerKmAfterBorder);
			} catch (Exception e) {
				osmandApp.logError(e);
				promejut_tarif = false;
			}

			if (promejut_tarif) {
				vTarif = tarifPerKmAfterBorder;
			} else {
				vTarif = tarifPerKm;
			}
		} else {
			vTarif = tarifPerKmMg;
		}

		if (fixedTarif != 0) {
			vTarif = fixedTarif;
		}
		return vTarif;
	}

	/**
	 * Restores a running order from the JSON snapshot that saveTaxometr wrote under "jsonTaxometr"
	 * + orderId_, then reloads tariffs and settings from the per-order store. An empty snapshot
	 * skips the field restore, and a parse error is logged with the raw JSON; in both cases
	 * loadTarifs and restoreState still run.
	 */
	public void loadState(String orderId_) {
		try {
			long curTimestamp = System.currentTimeMillis();
			String jsonString = osmandApp.getTaxDataString("jsonTaxometr", "jsonTaxometr" + orderId_);
			try {
				if (!jsonString.equals("")) {
					JSONObject jo = new JSONObject(jsonString);
					// Each getLong, getInt and getDouble gives 0 for a missing, empty or
					// unparsable key, so a partial snapshot still restores the other fields.
					rowId = getLong("rowIdTaxometr", jo);
					startTimestamp = getLong("timestart", jo);
					shiftStartTimestamp = getLong("timestartShift", jo);
					lastTimestamp = getLong("told", jo);
					stopStartTime = getLong("vremyaOstanovki", jo);
					slowdownStartTime = getLong("vremyaVipriga", jo);
					timeSum = getLong("timeSumm", jo);
					sampleTime = getLong("timeSchitaemProbku", jo);
					getInt("timesumShift", jo);
					sampleInterval = getInt("intervalProbki", jo);
					freeDistance = getInt("mfree", jo);
					minTime = getInt("timeMin", jo);
					secondDiscount = getInt("skidka2", jo);
					timeUp = getInt("timeUp", jo);
					orderId = getInt("idorder", jo);
					minimalWorked = getInt("minimalkuOtrabotali", jo);
					sampleLimit = getInt("limitSummProbki", jo);
					getInt("timesumProstoi", jo);
					calcStarted = getInt("startcalcprice", jo);

					distanceSum = getDouble("distanceSumm", jo);
					minimalTarif = getDouble("tarifMinim", jo);
					tarifPerKm = getDouble("tarifForKm", jo);
					tarifPerHour = getDouble("tarifForHour", jo);
					tarifMinWait = getDouble("tarifMinWait", jo);
					pickupFee = getDouble("podacha", jo);
					preorderFee = getDouble("predzakaz", jo);
					discountPercent = getDouble("skidka", jo);
					priceSum = getDouble("priceS", jo);
					priceTime = getDouble("priceT", jo);
					currentPrice = getDouble("curPrice", jo);
					minSpeed = getDouble("minspeed", jo);
					savedDistanceSum = getDouble("saveDistSum", jo);

					String point;
					try {
						point = jo.getString("lastpoint");
					} catch (Exception e) {
						osmandApp.logError(e);
						point = "";
					}
					lastPoint = point;

					// In the snapshot, "timesumShift" holds shiftElapsed. restoreState, called
					// below, later reassigns timeCharged from the "timeT" store entry.
					timeCharged = getInt("timesumShift", jo);

					pickupPrice = getDouble("price_za_podachu", jo);

					// Seeds from restored values; shiftElapsed is recomputed below when a shift
					// start is known.
					lastDistanceSum = distanceSum;
					shiftElapsed = shiftCounter;
					// Copies the application's running idle time.
					idleTimeTotal = osmandApp.timesumProstoi;

					if (startTimestamp != 0) {
						// elapsedSeconds returns the millisecond difference, so this is ms since
						// the order started.
						shiftTimeSum = elapsedSeconds(startTimestamp, curTimestamp);
					}
					if (lastPoint != "") {
						// lastPoint is "lon,lat", so split[1] is the latitude; any split other
						// than two parts leaves the previous coordinates.
						String[] split = lastPoint.split(",");
						if (split.length == 2) {
							lastLatitude = osmandApp.parseDouble(split[1]);
							lastLongitude = osmandApp.parseDouble(split[0]);
						}
					}

					// Общее время смены
					if (shiftStartTimestamp != 0) {
						updateShiftElapsed();
					}
					out("tax readRowTaxometr json tarifMinim=" + minimalTarif);
				}
			} catch (Exception e) {
				out("jsonTaxometr:" + jsonString);
				osmandApp.logError(e);
			}
			// Order matters: loadTarifs overrides tarifPerKm and tarifPerKmMg with nonzero stored
			// values, so for those fields the store wins over the snapshot.
			loadTarifs();
			try {
				loadDouble("zonesStartTarif");
				loadDouble("priceZonesKm");
			} catch (Exception e) {
				osmandApp.logError(e);
			}

			restoreState();
			// timeOffset and pricePN come from application settings, not from the snapshot.
			timeOffset = osmandApp.getLongSetting("dtime");
			pricePN = osmandApp.getDoubleSetting("pricePN");
			out("readRowTaxometr dtime=" + String.valueOf(timeOffset));
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Detects a device clock change between fixes by comparing the current GPS-to-device offset
	 * with timeOffset. j true skips the check. On drift above one minute it clears priceTime
	 * unless ch is set, zeroes timeOffset so updateTimeOffset records a fresh offset on the next
	 * fix, and returns true.
	 */
	public boolean checkTimeDiff(Location location, boolean j, boolean ch) {
		if (j) {
			return false;
		}
		try {
			if (timeOffset != 0) {
				long dtime = timeDiffFrom(location);
				// Example: a stored offset of -2000 and a current one of 70000 differ by 72000,
				// which is over 60000, so the time is not counted.
				long time = Math.abs(timeOffset - dtime);

				if (time > 60000) { // если больше минуты, то время не учитываем
					String msg = osmandApp.getStr(telsanix.isq.R.string.changed_time_of) + " " + String.valueOf(time) + " "
							+ osmandApp.getStr(telsanix.isq.R.string.time_is_not_taken_into_calculation);
					out(msg + " getDtime=" + String.valueOf(dtime) + " dtime=" + timeOffset);
					if (!ch) {
						priceTime = 0;
					}
					timeOffset = 0;
					return true;
				}
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return false;
	}

	/**
	 * Loads an order's tariff from a string array. Slots 0-20 are required; later slots are read
	 * through parseIntAt and parseDoubleAt, which give 0 when the array is shorter. The tariffs
	 * are saved with saveTarifs. When no snapshot exists for the current orderId, the order is
	 * treated as new: counters are zeroed, metering starts and a first snapshot is written.
	 */
	public void parseParams(String[] v) {
		try {
			// Blank slots 7-20 become "0". The array needs at least 21 entries; otherwise this
			// loop throws and the outer catch ends the method before anything is assigned.
			for (int i = 7; i <= 20; i++) {
				if (v[i].length() == 0)
					v[i] = "0";
			}

			// v[14] is the order id; it goes into orderId only in the new-order branch.
			int idorder = parseIntSafe(v[14]);

			out("value15=" + idorder + " idorder=" + orderId + " new startcalcprice=" + calcStarted);

			minimalTarif = parseDoubleSafe(v[0]);
			tarifPerKm = osmandApp.adjustTariff(parseDoubleSafe(v[1]));
			tarifPerHour = parseDoubleSafe(v[2]);
			tarifMinWait = parseDoubleSafe(v[3]);
			pickupFee = parseDoubleSafe(v[4]);
			preorderFee = parseDoubleSafe(v[5]);
			discountPercent = parseDoubleSafe(v[6]);
			minSpeed = parseIntSafe(v[7]);
			sampleInterval = parseIntSafe(v[8]);
			parseDoubleSafe(v[9]);
			// Slots 10, 12 and 13 arrive as seconds and are stored as milliseconds.
			minTime = parseIntSafe(v[10]) * 1000;
			secondDiscount = parseIntSafe(v[11]);
			timeUp = parseIntSafe(v[12]) * 1000;
			timeShiftFree = parseIntSafe(v[13]) * 1000;
			saveData2("timeShiftFree", String.valueOf(timeShiftFree));
			sampleLimit = parseIntSafe(v[15]);
			freeWaitSeconds = parseIntSafe(v[16]);
			// Held aside and used as preorderShiftPrice only for a new order, as v[47] is for
			// freeDistance.
			double mayInsure = parseDoubleSafe(v[17]);
			priceMarkup = parseDoubleSafe(v[18]);
			smsFee = parseDoubleSafe(v[19]);
			penalty = parseDoubleSafe(v[20]);

			serviceName = v.length > 21 ? v[21] : osmandApp.defaultService;

			minTimeSecond = parseIntAt(v, 22) * 1000;
			tarifPerKmMg = osmandApp.adjustTariff(parseDoubleAt(v, 23));
			tarifSwitchDistance = parseDoubleAt(v, 24);
			tarifPerKmAfterBorder = osmandApp.adjustTariff(parseDoubleAt(v, 25));
			calcSamplesAndDistance = parseIntAt(v, 26);
			pointSurcharge = parseIntAt(v, 27);
			fixPrice = parseDoubleAt(v, 28);

			radiusFromPointB = parseDoubleAt(v, 29);
			pointBX = parseDoubleAt(v, 30);
			pointBY = parseDoubleAt(v, 31);
			fixPrice2 = parseDoubleAt(v, 33);
			discountStart = parseDoubleAt(v, 35);
			discountAmount = parseDoubleAt(v, 36);
			plusAmount = parseDoubleAt(v, 37);
			optionFix = parseDoubleAt(v, 39);
			optionPercent = parseDoubleAt(v, 40);
			freeAmount = parseDoubleAt(v, 41);
			bonus = parseDoubleAt(v, 42);
			roundPriceNumber = parseIntAt(v, 43);
			hybridPrice = parseDoubleAt(v, 46);

			double parkingSpotAdvance = parseDoubleAt(v, 47);
			// These later reads take precedence: tarifPerKm and fixPrice end up with v[48] and
			// v[49], without adjustTariff, and are 0 when the array is shorter.
			tarifPerKm = parseDoubleAt(v, 48);
			fixPrice = parseDoubleAt(v, 49);

			// Replaced only when the array has more than 51 entries; with exactly 52 entries,
			// v[52] reads as 0.
			if (v.length > 51) {
				tarifMinWait = parseDoubleAt(v, 51);
				tarifPerHour = parseDoubleAt(v, 52);
			}

			saveData2("round_price_number_tarif", String.valueOf(roundPriceNumber));

			saveTarifs();
			osmandApp.getTaxDataString("jsonTaxometr", "jsonTaxometr" + orderId);

			// новый заказ: сохраненного состояния таксометра нет
			if (osmandApp.getTaxDataString("jsonTaxometr", "jsonTaxometr" + orderId).equals("")) {
				// The new-order test uses orderId as it was before this call; the id from v[14] is
				// assigned only inside this branch.
				boolean tmpRouteFromString;
				try {
					if (v.length > 38) {
						String route = v[38];
						// The route tariff is on only for the literal "t" in v[38].
						tmpRouteFromString = route != null && route.equals("t");
					} else {
						tmpRouteFromString = false;
					}
				} catch (Exception e) {
					osmandApp.logError(e);
					tmpRouteFromString = false;
				}
				routeTarif = tmpRouteFromString;
				saveData2("routeTarif", String.valueOf(tmpRouteFromString));

				freeDistance = parkingSpotAdvance;
				preorderShiftPrice = mayInsure;
				saveData2("priceShiftPredz", String.valueOf(preorderShiftPrice));
				tarifId = getTaxString("id_tarifa");

				loadDouble("price_n");
				limitExceeded = false;

				// Metering starts now; onLocationChanged times the first step from startTimestamp.
				calcStarted = 1;
				orderId = idorder;
				startTimestamp = System.currentTimeMillis();

				timer = new Timer();

				priceSum = 0;
				priceTime = 0;
				idlePrice = 0;

				idleTime = 0;
				pricePN = 0;
				osmandApp.saveSetting("pricePN", "0");

				currentPrice = 0;

				distanceSum = 0;
				lastDistanceSum = 0;

				distanceSumMg = 0;
				timeCharged = 0;
				saveData2("timeT", "0");
				saveData2("distanceSummMg", String.valueOf(distanceSumMg));

				shiftTimeSum = 0;

				updateShiftElapsed();
				try {
					// Writes the first snapshot, so a later parseParams call for the same order
					// finds it and skips this reset.
					saveTaxometr();
				} catch (Exception e) {
					osmandApp.logError(e);
				}
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Turns a fix into a priced step. Distance is measured from the saved anchor rather than the
	 * previous fix, and duration from lastTimestamp. A step is dropped for an invalid distance, a
	 * speed above 200, a clock change, or being too short when filtering is on; any step that
	 * survives goes to updateTrack. j is passed to checkTimeDiff, where true disables the clock
	 * check.
	 */
	public void onLocationChanged(Location location, boolean j) {
		try {
			double speedH = location.getSpeed();

			String latTmp = Double.toString(osmandApp.round(location.getLatitude(), 6));
			String lonTmp = Double.toString(osmandApp.round(location.getLongitude(), 6));
			String speedTmp = Double.toString(osmandApp.round(speedH, 2));
			double bearingTmp = location.getBearing();
			double latList = location.getLatitude();
			double lonList = location.getLongitude();

			latTmp = latTmp.replace(",", ".");
			lonTmp = lonTmp.replace(",", ".");
			speedTmp = speedTmp.replace(",", ".");

			// The position strings are built first, but nothing further happens while metering is
			// off.
			if (calcStarted != 1) {
				return;
			}
			long curTime = System.currentTimeMillis();
			out("told:" + lastTimestamp + " timestart:" + startTimestamp + " idorder:" + orderId);
			// The first step after the start is timed from startTimestamp.
			if (lastTimestamp == 0) {
				lastTimestamp = startTimestamp;
			}

			// Despite the name, this is the gap in milliseconds since the last charged step.
			long timeSpendSec = elapsedSeconds(lastTimestamp, curTime);

			// The int casts truncate, so a previous fix within one degree of 0 on both axes counts
			// as no previous fix; such a fix only sets lastLatitude and lastLongitude below.
			if ((int) lastLatitude != 0 || (int) lastLongitude != 0) {
				// The anchor starts at the previous fix.
				if (savedLatitude == 0 && savedLongitude == 0) {
					savedLatitude = lastLatitude;
					savedLongitude = lastLongitude;
					out("savelastLa:" + savedLatitude + "savelastLo:" + savedLongitude);
				}
				// distance takes both latitudes first and then both longitudes, as in every call
				// in this class.
				double distanceF = osmandApp.distance(savedLatitude, latList, savedLongitude, lonList);
				boolean isZeroDistanceofzeroSpeed;
				// Returning here skips the lastLatitude update, so the fix leaves no trace.
				if (Double.isNaN(distanceF) || Double.isInfinite(distanceF)) {
					out("Double.isNaN(dist)||Double.isInfinite(dist)");
					return;
				}
				// A position change at zero reported speed is charged as no distance. The flag
				// tells updateTrack not to move the anchor, so the next step is measured from the
				// same point.
				if (distanceF != 0 && speedH == 0) {
					distanceF = 0;
					isZeroDistanceofzeroSpeed = true;
				} else {
					isZeroDistanceofzeroSpeed = false;
				}
				try {
					long mills = System.currentTimeMillis();
					// Start zone detection runs only while no start zone is known and within 40 s
					// of startTimestamp.
					if (osmandApp.idStartZones.equals("") && (mills - startTimestamp < 40000)) {
						osmandApp.detectStartZone(tarifId, location);
					}

					// A pending point is settled once the car is farther than dist_no_dop_adres
					// from it; the flag and the setting are cleared, so this happens only once.
					if (pointCalcPending && isOutOfDopZone()) {
						pointCalcPending = false;
						finishZonePatch();
						osmandApp.saveSetting("calcPriceTochka", "false");
						out("засчитали доп точку lat=" + osmandApp.mylmGPS.latitude + " " +
								"lon=" + osmandApp.mylmGPS.longitude);
					}
				} catch (Exception e) {
					osmandApp.logError(e);
				}
				// Проверка на скорость
				double speedMs = distanceF / timeSpendSec * 1000;
				// speedMs is distance per second: distanceF over the ms gap, times 1000. minSpeed
				// is divided by 3.6 so that speedHighEdge is in the same unit. A zero gap with
				// nonzero distance makes speedMs infinite, and the 200 check below drops that
				// step.
				double speedHighEdge = minSpeed / 3.6;

				osmandApp.lastStepDistance = distanceF;

				// While downtime is counted, time is skipped only as long as the car stays within
				// prostoiMaxDist. Leaving that radius keeps the old timestamp, so the downtime
				// time is charged on the next step.
				if (osmandApp.additionService.timestartProstoi == 0) {
					if (osmandApp.additionService.timestartProstoi == 0) {
						// Steps faster than 200 after conversion are only logged. lastTimestamp
						// stays unchanged, so their time joins the next step.
						if (speedMs * 3.6 > 200) {
							out("скорость " + speedMs * 3.6 + ">200");
						} else {
							// When checkTimeDiff reports a clock change, lastTimestamp jumps to
							// now so the gap is not charged.
							if (!checkTimeDiff(location, j, false)) {
								fixCount++;
								// мелкие шаги не считаем
								if (osmandApp.filterShortMoves == 1 && distanceF < osmandApp.minMoveDist
										&& timeSpendSec < osmandApp.minMoveTime) {
									// Returns before lastTimestamp, the anchor and lastLatitude
									// are updated, so both the time and the distance from the
									// anchor carry into the next step.
									return;
								}
								updateTrack(timeSpendSec, distanceF, curTime, speedMs, latList, lonList, speedHighEdge,
										bearingTmp, latTmp, lonTmp, speedTmp, isZeroDistanceofzeroSpeed);
							} else {
								lastTimestamp = curTime;
								out("checkTime() return true");
							}
						}
					}
				} else if (!(distanceF > osmandApp.prostoiMaxDist)) {
					lastTimestamp = curTime;
				}
			}

			// Reached by every fix that did not return early, whether or not it was charged.
			lastLatitude = latList;
			lastLongitude = lonList;
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Sets only the application, the order id and the timestamp format used for track records;
	 * tariffs and state come from parseParams or loadState.
	 */
	public TaxiMeter(OsmandApplication app, long idorder) {
		try {
			this.osmandApp = app;
			orderId = idorder;
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Takes secondDiscount percent off price, adds optionPercent of the undiscounted price, then
	 * rounds. Example: 1000 with optionPercent 5 and secondDiscount 10 gives 50 + 900 = 950.
	 */
	public double applyDiscount(double price) {
		return round(price * optionPercent / 100.0 + (price - secondDiscount * price / 100.0));
	}

	// наибольшее расстояние до точек за городом, не меньше расстояния подачи
	public final double findZoneDistance(double lat, double lon) {
		double result = 0;
		try {
			int length = osmandApp.podachaPoints.length;
			// Computed only when vgorode is 2 and points exist; otherwise, and on any parse error,
			// it returns 0. Each entry is "(lat,lon)", and the brackets are stripped before
			// splitting.
			if (osmandApp.vgorode == 2 && length > 0) {
				double maxDistance = 0;
				for (int i = 0; i < length; i++) {
					String[] parts = osmandApp.podachaPoints[i].replace("(", "").replace(")", "").split(",");
					double pointLat = Double.parseDouble(parts[0]);
					double pointLon = Double.parseDouble(parts[1]);
					double distance = osmandApp.distance(lat, pointLat, lon, pointLon);
					if (maxDistance < distance) {
						maxDistance = distance;
					}
				}
				result = maxDistance < osmandApp.pickupDistanceForAddress ? osmandApp.pickupDistanceForAddress : maxDistance;
			}
			return result;
		} catch (Exception e) {
			osmandApp.logError(e);
			return 0;
		}
	}

	public double roundValue(double value, int digits) {
		return osmandApp.round(value, digits);
	}

	/**
	 * A missing key or unparsable text gives 0 and is logged; an empty string gives 0 without
	 * logging.
	 */
	public double getDouble(String key, JSONObject o) {
		double result = 0;
		try {
			String s = o.getString(key);
			if (!s.equals("")) {
				result = Double.valueOf(s);
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return result;
	}

	/**
	 * An out-of-range index, null or "" gives 0 without logging; unparsable text gives 0 and is
	 * logged.
	 */
	public double parseDoubleAt(String[] v, int index) {
		double result = 0;
		try {
			if (v.length > index) {
				String s = v[index];
				if (s != null && !s.equals("")) {
					result = osmandApp.parseDouble(s);
				}
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return result;
	}

	/**
	 * Returns to - from in the unit of its inputs, converted to int through Math.round(float).
	 * Every caller here passes millisecond timestamps, so the result is in milliseconds.
	 */
	public int elapsedSeconds(long from, long to) {
		int round;
		try {
			round = Math.round(to - from);
		} catch (Exception e) {
			osmandApp.logError(e);
			round = 0;
		}
		return round;
	}

	/**
	 * GPS fix time minus device time, in ms; positive when the device clock is behind.
	 */
	public long timeDiffFrom(Location location) {
		long diff;
		try {
			diff = location.getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			osmandApp.logError(e);
			diff = 0;
		}
		return diff;
	}

	/**
	 * Returns "" when shortLog is nonzero. Most labels match the keys in calcPrice's debug JSON.
	 */
	public String debugInfo() {
		try {
			if (osmandApp.shortLog != 0) {
				return "";
			}
			String curPrice = "curPrice=" + currentPrice + " skidka2="
					+ secondDiscount
					+ " podacha="
					+ pickupFee + " timeShift=" + timeShift / 1000 + " tarifMinim=" + minimalTarif
					+ " skidka=" + discountPercent + " timesumProstoi=" + osmandApp.timesumProstoi / 1000.0
					+ " priceShiftPredz=" + preorderShiftPrice + " priceZones=" + priceZones
					+ " priceZonesDopAdres=" + priceZonesExtraAddress + " zaSMS=" + smsFee + " showZaSMS=" + shownSmsFee
					+ " priceNakrutka=" + priceMarkup + " neustoika=" + penalty + " tarifpredv=" + preliminaryTarif +
					" pricePN=" + pricePN + " razmer_skidki=" + discountAmount + " raznicaVCene=" + priceDifference
					+ " fix_price=" + fixPrice + " fix_price2=" + fixPrice2 + " option_fix=" + optionFix
					+ " option_proc=" + optionPercent + " price_for_gibrid=" + hybridPrice;

			return curPrice;
		} catch (Exception e) {
			osmandApp.logError(e);
			return "";
		}
	}

	public String getTaxString(String key) {
		return osmandApp.getTaxDataString(key, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
	}

	/**
	 * Prices one step of secsDif ms and distanceDif from the anchor, updates the totals, logs and
	 * sends the step, and saves. It keeps the stop state: a stop begins when speed drops below
	 * speedHighEdge and ends only after speed has stayed above it for more than timeUp ms. While
	 * moving, or within sampleInterval seconds of a stop's start, the step is priced by distance;
	 * otherwise it is priced by waiting time.
	 */
	public void updateTrack(double secsDif, double distanceDif, long curTime, double speedMs, double lat, double lon,
			double speedHighEdge, double bearing, String latTmp, String lonTmp, String speedTmp,
			boolean isZeroDistanceofzeroSpeed) {
		try {
			if (!isZeroDistanceofzeroSpeed) {
				savedLatitude = lat;
				savedLongitude = lon;
			}
			if (speedMs < speedHighEdge) {
				slowdownStartTime = 0;
			}
			if (stopStartTime == 0 && speedMs < speedHighEdge) {
				stopStartTime = curTime;
			}
			if (slowdownStartTime == 0 && speedMs > speedHighEdge && stopStartTime > 0) {
				slowdownStartTime = curTime;
			}
			// уехали со стоянки
			if (speedMs > speedHighEdge && curTime - slowdownStartTime > timeUp) {
				// Example with timeUp 30000: stopped at 0, speed rises at 100000 so
				// slowdownStartTime is 100000; at 125000 the gap of 25000 keeps the stop, and at
				// 131000 it ends and sampleTime resets. With no stop open, slowdownStartTime is 0
				// and the test passes at once.
				stopStartTime = 0;
				if (slowdownStartTime != 0) {
					prevSlowdownTime = slowdownStartTime;
				}
				slowdownStartTime = 0;
				sampleTime = 0;
			}
			// prevSlowdownTime is cleared while a stop is open.
			if (stopStartTime > 0) {
				prevSlowdownTime = 0;
			}

			// maxZoneDistance feeds pickupPrice in calcPrice.
			maxZoneDistance = findZoneDistance(lat, lon);
			double tarifPerKmHelper = getTarifForDistance(distanceDif);
			String otlov;

			double tempPrice;
			double distancePrice;

			// Distance pricing applies when time is invalid, within sampleInterval seconds after
			// the stop began, or above speedHighEdge, and only with a nonzero tariff. For example,
			// sampleInterval 60 and a stop at 100000 keep distance pricing until 160000.
			if ((!osmandApp.isTimeValid() || curTime <= stopStartTime + sampleInterval * 1000
					|| !(speedMs <= speedHighEdge)) && tarifPerKmHelper != 0) {
				otlov = "tax7,";
				distancePrice = calcDistancePrice(distanceDif, tarifPerKmHelper);
				tempPrice = 0;
			} else {
				// стоим: считаем время простоя
				otlov = "taxt,";
				if (sampleTime == 0) {
					sampleTime = curTime;
				}
				// Reaching minTime while waiting marks the minimal as worked.
				if (timeSum + secsDif > minTime && minimalWorked == 0) {
					minimalWorked = 1;
					otlov = otlov + "minimalkuOtrabotali=1" + ",";
				}

				boolean distancePriced;
				// Until timeSum plus this step passes minTimeSecond, waiting steps are still
				// priced by distance and no time is charged.
				if (!(timeSum + secsDif > minTimeSecond)) {
					otlov = otlov + "5,";
					distancePrice = calcDistancePrice(distanceDif, tarifPerKmHelper);
					distancePriced = true;
					tempPrice = 0;
				} else {
					// With a main activity present, the charge also requires isJamCalcEnabled;
					// without one, waiting is always charged.
					if (osmandApp.mainActivity != null) {
						if (osmandApp.isJamCalcEnabled()) {
							if (!limitExceeded) {
								otlov = otlov + "1,";
								// The hourly rate divided by 3600 gives a per-second rate, applied
								// to secsDif/1000 seconds; for example, 360 per hour for 5000 ms
								// gives 0.5.
								tempPrice = tarifPerHour / 3600.0 * secsDif / 1000.0;
							} else {
								otlov = otlov + "2,";
								tempPrice = freeWaitSeconds / 3600.0 * secsDif / 1000.0;
							}
							timeCharged += secsDif;
						} else {
							tempPrice = 0;
						}
					} else {
						if (!limitExceeded) {
							otlov = otlov + "3,";
							tempPrice = tarifPerHour / 3600.0 * secsDif / 1000.0;
						} else {
							otlov = otlov + "4,";
							tempPrice = freeWaitSeconds / 3600.0 * secsDif / 1000.0;
						}
						timeCharged += secsDif;
					}
					distancePriced = false;
					distancePrice = 0;
				}
				// With calcSamplesAndDistance 1, the step's distance is priced on top of the
				// waiting charge.
				if (calcSamplesAndDistance == 1 && !distancePriced) {
					otlov = otlov + "6,";
					distancePrice = calcDistancePrice(distanceDif, tarifPerKmHelper);
				}
			}

			timeSum += secsDif;
			// Accumulated tempTimeSample is priced at tarifPerHour and replaces the waiting charge
			// when distance plus waiting is lower. For example, 600000 ms at 300 per hour is 50,
			// so a step with distance 15 and waiting 5 gets waiting 50, 65 in all. It is then
			// cleared in memory and in the store, so it counts once.
			if (osmandApp.takeTimeIfNoGps == 1 && tempTimeSample != 0) {
				double pricePerTempTime = tempTimeSample / 3.6E06 * tarifPerHour;

				otlov = otlov + "ttp=" + String.valueOf(roundValue(tempTimeSample / 3.6E06, 3))
						+ ",lpriceS=" + String.valueOf(roundValue(distancePrice, 3))
						+ ",priceT=" + String.valueOf(roundValue(tempPrice, 3)) + ",";

				if (distancePrice + tempPrice < pricePerTempTime) {
					otlov = otlov + "prt=" + pricePerTempTime + ",";
					timeCharged += tempTimeSample;
					tempPrice = pricePerTempTime;
				}

				tempTimeSample = 0;
				saveData2("tempTimeProbki", String.valueOf(0L));
			}

			distanceSum += distanceDif;
			// distanceSumMg grows only in mode 2 and is saved immediately.
			if (osmandApp.vgorode == 2) {
				distanceSumMg += distanceDif;
				saveData2("distanceSummMg", String.valueOf(distanceSumMg));
			}

			lastPoint = lonTmp + "," + latTmp;

			priceSum += distancePrice; // цена/км
			priceTime += tempPrice; // цена/время

			// Flips only once; with sampleLimit 0, the first positive waiting charge flips it.
			if (priceTime > sampleLimit && !limitExceeded) {
				limitExceeded = true;
				otlov = otlov + "limitSummProbkiOtrabotali=true" + ",";
			}

			currentPrice = roundValue(priceTime + priceSum, 6);
			lastDistanceSum = distanceSum;

			// Set before saving, so the snapshot holds the base from which the next step is timed.
			lastTimestamp = curTime;
			double round2 = roundValue(calcPrice(true, false), 3);
			String distance = "";
			if (osmandApp.shortLog == 0) {
				distance = "mfree=" + String.valueOf(freeDistance)
						+ " minimalkuOtrabotali=" + String.valueOf(minimalWorked)
						+ " tarifForKm=" + String.valueOf(tarifPerKmHelper)
						+ " vgorode=" + String.valueOf(osmandApp.vgorode)
						+ " tax_stat=" + osmandApp.taxometerStatus
						+ " priceZonesDopAdres=" + priceZonesExtraAddress
						+ " fix_price_route=" + fixPriceRoute
						+ " fix_price_podacha=" + fixPricePickup
						+ " price_podacha=" + osmandApp.getPickupPrice() + " price_route=" + priceRoute
						+ " id_start_zones=" + startZonesId
						+ " id_cur_zones=" + osmandApp.idCurZones
						+ " dist_podacha=" + osmandApp.distPodacha
						+ " price_za_podachu=" + osmandApp.priceZaPodachu
						+ " dist_podacha_for_address=" + osmandApp.pickupDistanceForAddress
						+ " otl=" + otlov + " ";
			}

			// Step record in fixed semicolon order: step ms, step distance, waiting charge,
			// distance charge, distanceSum, priceSum, timeSum in seconds, priceTime, fare, driver
			// status, speed, board id, call sign, priceZones, then optional debug text.
			String msg = roundValue(secsDif, 3) + ";"
					+ roundValue(distanceDif, 3) + ";"
					+ roundValue(tempPrice, 3) + ";" + roundValue(distancePrice, 3) + ";" +
					roundValue(distanceSum, 3) + ";" + roundValue(priceSum, 3) + ";" + roundValue(timeSum / 1000.0, 3)
					+ ";" +
					roundValue(priceTime, 3) + ";" + round2 + ";" + osmandApp.driverStatus + ";" + speedTmp + ";" +
					osmandApp.getBoardId() + ";" + osmandApp.callSign + ";" + priceZones + ";" + distance + debugInfo();

			if (osmandApp.taxometrActivity != null) {
				osmandApp.taxometrActivity.setPrice(String.valueOf(round(round2)));
			}

			// Online with a session, the record is sent as a "trek:" command, but only when
			// sendTrack is on. Offline or without a session, it goes to saveTrack.
			if (osmandApp.isOnline() && osmandApp.sessionKey.length() > 0) {
				if (osmandApp.sendTrack && lastPoint != null && lastPoint.trim().length() != 0) {
					String time = dateFormat.format(new Date());
					String trekW = "trek:" + getOrderId() + ";" + time + ";" + lastPoint + ";" + msg;
					osmandApp.sendCommand(trekW);
				}
			} else if (lastPoint != null && lastPoint.trim().length() != 0) {
				osmandApp.saveTrack(String.valueOf(getOrderId()), lastPoint, msg);
			}
			// A snapshot is written after every priced step.
			saveTaxometr();
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	public void setCalcStarted(int value) {
		this.calcStarted = value;
	}

	/**
	 * Writes into the store of the current orderId; errors are logged, not thrown.
	 */
	public void saveData2(String key, String value) {
		try {
			osmandApp.putTaxData(key, value, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Route price for calcPrice: priceRoute, divided by the stored back_route_proc on a back
	 * route, less secondDiscount percent, plus optionPercent of that price, then rounded. With an
	 * extra address, fixPricePickup is also subtracted. Example: 1000 on a back route with
	 * back_route_proc 2 gives 500; secondDiscount 10 leaves 450, and optionPercent 4 adds 20, for
	 * 470. A non-positive priceRoute gives 0.
	 */
	public double calcRoutePrice() {
		double result = 0;
		double price;
		double discounted;
		if (priceRoute > 0 && !osmandApp.extraAddressPressed) {
			if (!osmandApp.isBackRoute()) {
				price = priceRoute;
			} else {
				price = priceRoute / loadInt("back_route_proc");
			}
			discounted = price - secondDiscount * price / 100.0;
		} else {
			if (!(priceRoute > 0)) {
				return result;
			}
			if (!osmandApp.extraAddressPressed) {
				return result;
			}
			boolean backRoute = osmandApp.isBackRoute();
			double pickup = fixPricePickup;
			if (!backRoute) {
				price = priceRoute;
			} else {
				price = priceRoute / loadInt("back_route_proc");
			}
			discounted = price - pickup - secondDiscount * price / 100.0;
		}
		result = round(price * optionPercent / 100.0 + discounted);
		return result;
	}

	/**
	 * Prices one step of distance; each product of distance and tariff is divided by 1000.
	 * savedDistanceSum grows by distance on every call, before any branch, and the free distance
	 * is measured against it.
	 */
	public double calcDistancePrice(double distance, double tarif) {
		double prevSum = savedDistanceSum;
		double newSum = prevSum + distance;
		savedDistanceSum = newSum;
		double result = 0;
		double price;
		// With uchitivatMinimalkuZaGorodom 1 and vgorode 2, the step is charged in full at
		// tarifPerKmMg, ignoring the free distance and the tarif argument.
		if (osmandApp.uchitivatMinimalkuZaGorodom == 1) {
			int cityMode = osmandApp.vgorode;
			if (cityMode == 2) {
				if (cityMode != 2) {
					return result;
				}
				price = tarifPerKmMg * distance;
			} else {
				// Inside the free distance nothing is charged until the minimal is worked. The
				// step that crosses it is charged only for the part beyond: freeDistance 2000,
				// 1900 before and 300 now give (2200 - 2000) * tarif / 1000, and minimalWorked is
				// set.
				if (!(newSum > freeDistance) && minimalWorked != 1) {
					return result;
				}
				if (savedDistanceSum > freeDistance && prevSum <= freeDistance && minimalWorked == 0) {
					result = (savedDistanceSum - freeDistance) * tarif / 1000.0;
					minimalWorked = 1;
					return result;
				}
				price = distance * tarif;
			}
		} else if (!(newSum > freeDistance) && minimalWorked != 1) {
			// Still inside the free distance: nothing is charged unless fixedTarif is positive. If
			// it is, the difference between fixedTarif and the table or base tariff is charged and
			// also written into tarifPerKm, which changes later steps and the snapshot.
			if (!(fixedTarif > 0)) {
				return result;
			}
			double zonePrice = getZonePrice(distanceSum + distance);
			if (zonePrice != -1) {
				return (tarifPerKm = fixedTarif - zonePrice) * distance / 1000.0;
			}
			double baseTarif;
			if (osmandApp.vgorode != 2) {
				baseTarif = tarifPerKm;
			} else {
				baseTarif = tarifPerKmMg;
			}
			price = (tarifPerKm = fixedTarif - baseTarif) * distance;
		} else {
			// Same crossing rule as above, for the flag-off path once the free distance is passed.
			if (savedDistanceSum > freeDistance && prevSum <= freeDistance && minimalWorked == 0) {
				result = (savedDistanceSum - freeDistance) * tarif / 1000.0;
				minimalWorked = 1;
				return result;
			}
			price = distance * tarif;
		}
		result = price / 1000.0;
		return result;
	}

	/**
	 * Integer.valueOf rejects decimal text such as "500.0", so that case gives 0 and is logged.
	 */
	public int getInt(String key, JSONObject o) {
		int result = 0;
		try {
			String s = o.getString(key);
			if (!s.equals("")) {
				result = Integer.valueOf(s);
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return result;
	}

	/**
	 * Same rules as parseDoubleAt, but decimal text gives 0 and is logged.
	 */
	public int parseIntAt(String[] v, int index) {
		int result = 0;
		try {
			if (v.length > index) {
				String s = v[index];
				if (s != null && !s.equals("")) {
					result = Integer.parseInt(s);
				}
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return result;
	}

	/**
	 * Records the GPS-to-device clock offset once, at the first fix while timeOffset is 0, and
	 * saves it as "dtime" in the per-order store; checkTimeDiff compares later fixes against it.
	 */
	public void updateTimeOffset(Location location) {
		try {
			if (timeOffset == 0) {
				if ((timeOffset = timeDiffFrom(location)) == 0) {
					timeOffset = -1;
				}
				saveData2("dtime", String.valueOf(timeOffset));
				out("dtime=" + String.valueOf(timeOffset));
			}
		} catch (ParseException e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Entry point for each fix. Drops null fixes and those with latitude or longitude exactly 0,
	 * records the clock offset and both fix times (elapsedRealtime does not jump when the wall
	 * clock changes), builds mGpsLog as xy=(lon,lat);speed, and then hands the fix on.
	 */
	public void processLocation(Location location, boolean j) {
		if (location == null) {
			return;
		}
		try {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			if (latitude == 0 || longitude == 0) {
				return;
			}
			updateTimeOffset(location);
			lastLocationElapsed = SystemClock.elapsedRealtime();
			lastLocationWall = System.currentTimeMillis();
			String latTmp = Double.toString(roundValue(location.getLatitude(), 6));
			String lonTmp = Double.toString(roundValue(location.getLongitude(), 6));
			String speedTmp = Double.toString(roundValue(location.getSpeed(), 2));
			Integer.toString((int) location.getBearing());
			String latFixed = latTmp.replace(",", ".");
			mGpsLog = "xy=(" + lonTmp.replace(",", ".") + "," + latFixed + ");" + speedTmp.replace(",", ".");
			onLocationChanged(location, j);
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Reads a boolean from the current order's store.
	 */
	public boolean hasTaxData(String key) {
		return osmandApp.getTaxDataBool(key, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
	}

	// цена за км по таблице расстояний, -1 если нет подходящей строки
	public double getZonePrice(double distance) {
		try {
			ArrayList<double[]> list = new ArrayList<>();
			if (!kmTableJson.equals("") && !kmTableJson.equals("null")) {
				JSONObject object = new JSONObject(kmTableJson);
				Iterator<String> iterator = object.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					object.getString(key);
					list.add(new double[]{Double.valueOf(key).doubleValue(),
							Double.valueOf(object.getString(key)).doubleValue()});
				}
				// Rows are tried from the last key yielded back to the first, and the first row
				// whose threshold is below distance wins. With ascending thresholds,
				// {"0":20,"5000":15} gives 15 at 6000, 20 at exactly 5000 and -1 at 0. A positive
				// optionPercent raises the price, so 15 becomes 16.5 at 10.
				for (int i = list.size() - 1; i >= 0; i--) {
					double[] row = list.get(i);
					if (distance > row[0]) {
						String.valueOf(row[1]);
						if (optionPercent > 0) {
							double price = row[1];
							return row[1] * optionPercent / 100.0 + price;
						}
						return row[1];
					}
				}
				list.size();
			}
			return -1;
		} catch (Exception e) {
			osmandApp.logError(e);
			return -1;
		}
	}

	public double loadDouble(String key) {
		return osmandApp.getTaxDataDouble(key, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
	}

	public long getLong(String key, JSONObject o) {
		long result = 0;
		try {
			String s = o.getString(key);
			if (!s.equals("")) {
				result = Long.valueOf(s);
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return result;
	}

	/**
	 * Settles the pending extra point. With a temporary route price, the current zone becomes the
	 * start zone and is appended to zonePatchArray, and the discounted temporary price is added to
	 * fixPriceRoute. Pickup is replaced, or added to when extraAddressPressed is set. The
	 * temporary values and running prices are zeroed, so metering restarts from here. Without a
	 * temporary route price, the route tariff is switched off and pointSurcharge is added to
	 * pricePN.
	 */
	public void finishZonePatch() {
		if (tmpPriceRoute > 0) {
			saveData2("id_start_zones", startZonesId = currentZoneId);
			zonePatchArray.put(startZonesId);
			saveData2("id_zone_patch", zonePatchArray.toString());
			double routePrice = tmpPriceRoute;
			if (routePrice > 0 && !osmandApp.extraAddressPressed) {
				double routeFix = fixPriceRoute;
				// Example: fixPriceRoute 300 and tmpPriceRoute 500 with secondDiscount 10 and no
				// option give 450 + 300 = 750.
				fixPriceRoute = applyDiscount(routePrice) + routeFix;
				fixPricePickup = tmpPricePickup;
			} else {
				double routePrice2 = tmpPriceRoute;
				if (routePrice2 > 0 && osmandApp.extraAddressPressed) {
					double routeFix = fixPriceRoute;
					fixPriceRoute = applyDiscount(routePrice2) + routeFix;
					fixPricePickup = fixPricePickup + tmpPricePickup;
				}
			}
			saveData2("fix_price_podacha", String.valueOf(fixPricePickup));
			tmpPriceRoute = 0;
			currentZoneId = "";
			tmpPricePickup = 0;
			currentPrice = 0;
			priceSum = 0;
		} else {
			routeTarif = false;
			saveData2("routeTarif", "false");
			pricePN += pointSurcharge;
		}
		saveData2("fix_price_route", String.valueOf(fixPriceRoute));
	}

	/**
	 * Rounds to roundPriceNumber decimals with BigDecimal mode 4, which is ROUND_HALF_UP.
	 * Going through Double.toString rounds the printed decimal rather than the binary value, so
	 * 2.675 at scale 2 gives 2.68 instead of 2.67.
	 */
	public double round(double value) {
		try {
			// NaN or an infinite value makes the BigDecimal constructor throw, so it is returned
			// unchanged after logging. A negative roundPriceNumber rounds left of the point: -1
			// turns 123 into 120.
			value = new BigDecimal(Double.toString(value)).setScale(roundPriceNumber, 4).doubleValue();
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return value;
	}

	public int loadInt(String key) {
		return osmandApp.getTaxDataInt(key, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
	}

	/**
	 * True only when a stored point exists (nonzero tochka_lat) and the current position from
	 * mylmGPS is farther from it than dist_no_dop_adres. An unreadable radius becomes 0, so any
	 * nonzero distance counts.
	 */
	public boolean isOutOfDopZone() {
		double maxDistance;
		try {
			maxDistance = osmandApp.getDoubleSetting("dist_no_dop_adres");
		} catch (Exception e) {
			osmandApp.logError(e);
			maxDistance = 0;
		}
		try {
			double pointLat;
			try {
				pointLat = osmandApp.getDoubleSetting("tochka_lat");
			} catch (Exception e) {
				osmandApp.logError(e);
				pointLat = 0;
			}
			double pointLon;
			try {
				pointLon = osmandApp.getDoubleSetting("tochka_lon");
			} catch (Exception e) {
				osmandApp.logError(e);
				pointLon = 0;
			}
			double distance = osmandApp.distance(pointLat, osmandApp.mylmGPS.latitude, pointLon,
					osmandApp.mylmGPS.longitude);
			if (pointLat == 0) {
				return false;
			}
			return distance > maxDistance;
		} catch (Exception e) {
			osmandApp.logError(e);
		}
		return false;
	}

	public long loadLong(String key) {
		return osmandApp.getTaxDataLong(key, new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
	}

	/**
	 * With orderId 0 or -1, falls back to the "id_order_tek" setting; if that is empty, returns
	 * the 0 or -1 as is.
	 */
	public synchronized String getOrderId() {
		String s = "";
		if (orderId == -1 || orderId == 0) {
			s = osmandApp.getSetting("id_order_tek");
			out("idorder=" + String.valueOf(orderId) + " id_order_tek=" + s);
		}
		if (orderId == -1 || orderId == 0) {
			if (!"".equals(s)) {
				return s;
			}
			out("id_order_tek=" + s);
		}
		return String.valueOf(orderId);
	}

	/**
	 * null, "" and "null" give 0 without logging; unparsable text gives 0 and is logged.
	 */
	public double parseDoubleSafe(String s) {
		double result = 0;
		if (s != null) {
			try {
				if (!s.equals("") && !s.equals("null")) {
					result = Double.parseDouble(s);
				}
			} catch (Exception e) {
				osmandApp.logError(e);
			}
		}
		return result;
	}

	/**
	 * Milliseconds since the shift start; left unchanged when no shift start is known.
	 */
	public void updateShiftElapsed() {
		if (shiftStartTimestamp != 0) {
			long curTime = System.currentTimeMillis();
			shiftElapsed = elapsedSeconds(shiftStartTimestamp, curTime);
		}
	}

	/**
	 * Same rules as parseDoubleSafe; decimal text gives 0 and is logged.
	 */
	public int parseIntSafe(String s) {
		int result = 0;
		if (s != null) {
			try {
				if (!s.equals("") && !s.equals("null")) {
					result = Integer.parseInt(s);
				}
			} catch (Exception e) {
				osmandApp.logError(e);
			}
		}
		return result;
	}

	/**
	 * Clears the metering counters, positions and timers and writes matching zeros to the store.
	 * priceSum, priceTime, currentPrice and calcStarted keep their values, and
	 * "mLastLocationMillis" is written with the current lastLocationElapsed rather than 0.
	 */
	public void resetVars() {
		distanceSum = 0;
		startTimestamp = 0;
		lastTimestamp = 0;
		lastPoint = "";
		lastLatitude = 0;
		lastLongitude = 0;

		distanceSumMg = 0;
		timeCharged = 0;
		saveData2("distanceSummMg", "0");

		fixedTarif = 0;
		shiftStartTimestamp = 0;
		shiftElapsed = 0;

		savedLatitude = 0;
		savedLongitude = 0;
		timeSum = 0;
		shiftTimeSum = 0;
		shiftCounter = 0;
		stopStartTime = 0;
		slowdownStartTime = 0;
		savedDistanceSum = 0;
		minimalWorked = 0;

		prevSlowdownTime = 0;
		sampleTime = 0;

		idleTimeTotal = 0;
		idleTime = 0;

		lastLocationWall = 0;
		saveData2("mLastLocationMillis2", String.valueOf(0L));
		saveData2("mLastLocationMillis", String.valueOf(lastLocationElapsed));
		saveData2("tempTimeProbki", "0");
		saveData2("distanceSummMg", "0");
		saveData2("timeT", "0");

		tempTimeSample = 0;
		shownSmsFee = 0;
		out("initVar()");
	}

	/**
	 * Ends the stored state of the current order: clears route and point keys to "" or "0", resets
	 * the counters and deletes all taxometer database rows; a failed delete is only logged.
	 */
	public void resetTaxometr2() {
		try {
			out("tax resetTaxometr()");
			clearKey2("sprashivat_pro_vstrechn");
			clearKey2("najali_dop_adress");
			clearKey2("price_route");
			clearKey2("fix_price_route");
			clearKey2("fix_price_podacha");
			resetKey2("tochka_gdu_lat");
			resetKey2("tochka_gdu_lon");
			resetKey2("tmp_price_podacha");
			resetKey2("tmp_price_route");
			clearKey2("tmp_id_cur_zones");
			saveData2("calcPriceTochka", "false");
			saveData2("tochka_najata", "false");

			rowId = -1;

			// Emptying the snapshot makes the next parseParams for this order treat it as new.
			osmandApp.putTaxData("jsonTaxometr", "", "jsonTaxometr" + orderId);
			resetVars();
			if (!osmandApp.getTaxometerDb().deleteAll()) {
				out("tax deleteAllTaxometr()=false");
			}
			resetKey2("priceZonesDopAdres");

			out("tax resetTaxometr()");
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Replaces tarifPerKmMg and tarifPerKm with stored values when these are nonzero; a zero
	 * leaves the field unchanged and, when online, sends a log command with the time.
	 */
	public void loadTarifs() {
		try {
			double tarifForKmMgNew = loadDouble("tarifForKmMg");
			if (tarifForKmMgNew != 0) {
				tarifPerKmMg = tarifForKmMgNew;
			} else {
				try {
					String tim = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date());
					if (osmandApp.isOnline()) {
						osmandApp.sendCommand("05 log=" + tim + " tarifForKmMgNew=0");
					}
				} catch (Exception e) {
					osmandApp.logError(e);
				}
			}

			double tarifForKmNew = loadDouble("tarifForKm");
			if (tarifForKmNew == 0) {
				try {
					String tim = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date());
					if (osmandApp.isOnline()) {
						osmandApp.sendCommand("05 log=" + tim + " tarifForKmNew=0");
					}
				} catch (Exception e) {
					osmandApp.logError(e);
				}
				return;
			}
			tarifPerKm = tarifForKmNew;
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Writes "", while resetKey2 writes "0".
	 */
	public void clearKey2(String key) {
		try {
			osmandApp.putTaxData(key, "", new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Reloads from the per-order store the values saveTarifs writes, plus route, zone, discount,
	 * timing and location-time values written elsewhere; loadState calls it after the snapshot and
	 * loadTarifs. routesTable is parsed from settings only when not already set, and
	 * roundPriceNumber is read last.
	 */
	public void restoreState() {
		try {
			osmandApp.pickupDistanceForAddress = osmandApp.getDoubleSetting("dist_podacha_for_address");
			tarifSwitchDistance = loadDouble("granicaSmeniTarifa");
			tarifPerKmAfterBorder = loadDouble("tarifForKmPosleGranici");
			calcSamplesAndDistance = loadInt("odnovremenno_schitat_probki_i_rasstoyanie");
			preorderShiftPrice = loadDouble("priceShiftPredz");
			priceMarkup = loadDouble("priceNakrutka");
			smsFee = loadDouble("zaSMS");
			pointBY = loadDouble("poinBY");
			pointBX = loadDouble("poinBX");
			pointSurcharge = loadDouble("nakrutka_za_tochku");
			fixPrice = loadDouble("fix_price");
			hybridPrice = loadDouble("price_for_gibrid");
			driverMinimal = loadDouble("m_minimalka_for_driver");
			driverHybridPrice = loadDouble("price_gibrid_for_driver");
			driverKmPrice = loadDouble("price_km_for_driver");
			fixPrice2 = loadDouble("fix_price2");
			penalty = loadDouble("neustoika");
			serviceName = getTaxString("slugba");
			radiusFromPointB = loadDouble("radius_ot_tochki_B");
			minTimeSecond = loadInt("timeMin2");
			osmandApp.getSetting("uchitivat_minimalku_za_gorodom");
			priceZonesExtraAddress = loadDouble("priceZonesDopAdres");

			discountStart = loadDouble("start_skidki");
			discountAmount = loadDouble("razmer_skidki");

			lastLocationElapsed = loadLong("mLastLocationMillis");
			lastLocationWall = loadLong("mLastLocationMillis2");
			tempTimeSample = loadLong("tempTimeProbki");
			distanceSumMg = loadDouble("distanceSummMg");
			timeCharged = loadLong("timeT");

			startZonesId = getTaxString("id_start_zones");

			try {
				if (!osmandApp.getSetting("id_zone_patch").equals("")) {
					zonePatchArray = new JSONArray(osmandApp.getSetting("id_zone_patch"));
				}
			} catch (Exception e) {
				osmandApp.logError(e);
			}

			priceRoute = loadDouble("price_route");
			fixPriceRoute = loadDouble("fix_price_route");
			loadDouble("price_n");
			plusAmount = loadDouble("plus");

			loadDouble("dslastLa");
			loadDouble("dslastLo");

			kmTableJson = getTaxString("json_km_table");
			out("restoreTaxometr():" + kmTableJson);

			pointCalcPending = osmandApp.getBooleanSetting("calcPriceTochka");

			if (routesTable == null) {
				String s = osmandApp.getSetting("tableRoutes");
				if (s != null && !s.equals("")) {
					try {
						if (routesTable == null) {
							routesTable = new JSONObject(s);
							out("Восстановили таблицу маршрутов из настроек");
						}
					} catch (Exception e) {
						osmandApp.logError(e);
					}
				}
			}

			optionFix = loadDouble("option_fix");
			optionPercent = loadDouble("option_proc");

			routeTarif = hasTaxData("routeTarif");
			freeAmount = loadDouble("bespl");

			bonus = loadDouble("bonus");

			try {
				new JSONArray(osmandApp.getSetting("goToPoints"));
			} catch (Exception e) {
				osmandApp.logError(e);
			}

			fixPricePickup = loadDouble("fix_price_podacha");
			tmpPricePickup = loadDouble("tmp_price_podacha");
			tmpPriceRoute = loadDouble("tmp_price_route");
			currentZoneId = getTaxString("tmp_id_cur_zones");

			hasTaxData("dist_do_adresa_true");

			osmandApp.getSetting("round_price_number");

			roundPriceNumber = loadInt("round_price_number_tarif");
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	public final void out(String msg) {
		osmandApp.log("Tax: " + msg);
	}

	/**
	 * Writes the tariff fields under the keys that restoreState and loadTarifs read back;
	 * parseParams calls it before the new-order check.
	 */
	public void saveTarifs() {
		try {
			saveData2("tarifForKmMg", String.valueOf(tarifPerKmMg));
			saveData2("tarifForKm", String.valueOf(tarifPerKm));
			saveData2("granicaSmeniTarifa", String.valueOf(tarifSwitchDistance));
			saveData2("tarifForKmPosleGranici", String.valueOf(tarifPerKmAfterBorder));
			saveData2("odnovremenno_schitat_probki_i_rasstoyanie", String.valueOf(calcSamplesAndDistance));
			saveData2("priceShiftPredz", String.valueOf(preorderShiftPrice));
			saveData2("priceNakrutka", String.valueOf(priceMarkup));
			saveData2("zaSMS", String.valueOf(smsFee));
			saveData2("poinBY", String.valueOf(pointBY));
			saveData2("poinBX", String.valueOf(pointBX));
			saveData2("nakrutka_za_tochku", String.valueOf(pointSurcharge));
			saveData2("fix_price", String.valueOf(fixPrice));
			saveData2("price_for_gibrid", String.valueOf(hybridPrice));
			saveData2("m_minimalka_for_driver", String.valueOf(driverMinimal));
			saveData2("price_gibrid_for_driver", String.valueOf(driverHybridPrice));
			saveData2("price_km_for_driver", String.valueOf(driverKmPrice));
			saveData2("fix_price2", String.valueOf(fixPrice2));
			saveData2("radius_ot_tochki_B", String.valueOf(radiusFromPointB));
			saveData2("slugba", String.valueOf(serviceName));
			saveData2("timeMin2", String.valueOf(minTimeSecond));
			saveData2("neustoika", String.valueOf(penalty));
			saveData2("start_skidki", String.valueOf(discountStart));
			saveData2("razmer_skidki", String.valueOf(discountAmount));
			saveData2("plus", String.valueOf(plusAmount));
			saveData2("option_fix", String.valueOf(optionFix));
			saveData2("option_proc", String.valueOf(optionPercent));
			saveData2("bespl", String.valueOf(freeAmount));
			saveData2("bonus", String.valueOf(bonus));
			saveData2("json_km_table", String.valueOf(kmTableJson));
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	public void resetKey2(String key) {
		try {
			osmandApp.putTaxData(key, "0", new StringBuilder(NAME_TAX_DATA).append(orderId).toString());
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	/**
	 * Сохранение данных
	 */
	public void saveTaxometr() {
		try {
			long timePe4ati = System.currentTimeMillis();
			// The snapshot that loadState reads: "timesumShift" holds shiftElapsed and
			// "timesumProstoi" holds idleTime. The storage key uses orderId directly, while
			// "idorder" uses getOrderId, which may substitute the id_order_tek setting.
			JSONObject j = new JSONObject();
			j.put("rowIdTaxometr", rowId);
			j.put("distanceSumm", distanceSum);
			j.put("timestart", startTimestamp);
			j.put("lastpoint", lastPoint);
			j.put("tarifMinim", minimalTarif);
			j.put("tarifForKm", tarifPerKm);
			j.put("tarifForHour", tarifPerHour);
			j.put("tarifMinWait", tarifMinWait);
			j.put("podacha", pickupFee);
			j.put("predzakaz", preorderFee);
			j.put("skidka", discountPercent);
			j.put("timesumShift", shiftElapsed);
			j.put("timestartShift", shiftStartTimestamp);
			j.put("startcalcprice", calcStarted);
			j.put("priceS", priceSum);
			j.put("priceT", priceTime);
			j.put("curPrice", currentPrice);
			j.put("told", lastTimestamp);
			j.put("minspeed", minSpeed);
			j.put("intervalProbki", sampleInterval);
			j.put("vremyaOstanovki", stopStartTime);
			j.put("saveDistSum", savedDistanceSum);
			j.put("mfree", freeDistance);
			j.put("timeMin", minTime);
			j.put("skidka2", secondDiscount);
			j.put("timeUp", timeUp);
			j.put("idorder", getOrderId());
			j.put("vremyaVipriga", slowdownStartTime);
			j.put("minimalkuOtrabotali", minimalWorked);
			j.put("timeSumm", timeSum);
			j.put("limitSummProbki", sampleLimit);
			j.put("timesumProstoi", idleTime);
			j.put("timeSchitaemProbku", sampleTime);
			j.put("timesumProstoiItog", idleTimeTotal);
			j.put("timeT", timeCharged);
			j.put("price_za_podachu", pickupPrice);

			osmandApp.putTaxData("jsonTaxometr", j.toString(), "jsonTaxometr" + String.valueOf(orderId));

			// A write taking longer than a second is logged.
			long dtime = System.currentTimeMillis() - timePe4ati;
			if (dtime > 1000) {
				out("медленная скорость записи в json. " + String.valueOf(dtime) + " мс");
			}
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}
}
