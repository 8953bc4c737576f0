/*
 * Reads the device's registered cell through TelephonyManager and turns it into one
 * RequestMessage.CellInfoLog held in the cellInfoLog field. The constructor runs refreshCellInfo.
 * On API 17 and later that method walks getAllCellInfo, sorts each registered cell into a numeric
 * network type by its CellInfo subclass, and copies the identity and signal values the running API
 * level offers; below API 17 it falls back to GsmCellLocation. The two-argument constructor then
 * hands the result to a CellInfoCallback. On Q and later it first lets a SignalStrengthFetcher
 * append NR signal values, so the callback may run on the fetcher's worker thread. Without
 * ACCESS_FINE_LOCATION the result is null.
 */
package com.alnozo.placeengine.cellinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

import com.alnozo.placeengine.cloud.RequestMessage;

import java.util.List;

public final class CellInfoCollector {

    /**
     * Receives the collected log, or null when nothing was collected; the two-argument constructor
     * calls it at most once.
     */
    public interface CellInfoCallback {
        public void onCellInfo(RequestMessage.CellInfoLog cellInfoLog);
    }

    public final Context context;
    public final TelephonyManager telephonyManager;
    /**
     * Result of the latest refreshCellInfo call, or null before any cell was handled. It is not
     * cleared at the start of a refresh, so a refresh that finds no registered cell, or gets a
     * null list, keeps the earlier value.
     */
    public RequestMessage.CellInfoLog cellInfoLog = null;
    /**
     * Set back to null after delivery on the Q-and-later and null-result paths; below Q it keeps
     * its reference.
     */
    public CellInfoCallback callback = null;

    public CellInfoCollector(Context context) {
        this.context = context;
        //Get Telephony Manager.
        telephonyManager  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Runs synchronously, so cellInfoLog is already filled when the two-argument constructor
        // tests it.
        refreshCellInfo();
    }

    public CellInfoCollector(Context context, CellInfoCallback callback) {
        this(context);
        this.callback = callback;
        // this(context) has already run refreshCellInfo, so this tests that outcome.
        if (cellInfoLog != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The fetcher constructor blocks this thread for up to 500 ms waiting for one
                // signal report. The lambda runs once: with a report, with null when no NR entry
                // was listed, or with null on timeout. It may run on the fetcher's worker thread.
                new SignalStrengthFetcher(context, signalStrength -> {
                    // The fetcher's array is {6, RSRQ, RSRP, SINR}, so index 0, the NR type code,
                    // is skipped. For example {6, -11, -95, 14} adds RSRQ -11, RSRP -95 and SINR
                    // 14. These values are appended whatever network type the log already holds.
                    if (signalStrength != null && signalStrength.length >= 4) {
                        cellInfoLog.addRsrq(signalStrength[1]);
                        cellInfoLog.addRsrp(signalStrength[2]);
                        cellInfoLog.addSinr(signalStrength[3]);
                    }
                    if (this.callback != null) this.callback.onCellInfo(cellInfoLog);
                    this.callback = null;
                });
            } else {
                // Below Q no NR values are fetched, and the callback runs on the constructing
                // thread.
                callback.onCellInfo(cellInfoLog);
            }
        } else {
            // No log was built (no permission, no registered cell, or an unhandled type), so the
            // callback gets null at once.
            callback.onCellInfo(null);
            this.callback = null;
        }
    }

    /**
     * Rebuilds cellInfoLog from current cell data. Each registered cell overwrites the field in
     * list order, so the result describes the last registered cell whose case ran. A registered
     * cell of unrecognised type resets the field to null. A cell whose case needs a newer API than
     * the device has leaves the earlier value in place.
     */
    public final void refreshCellInfo () {
        //Check device support.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getAllCellInfo needs fine location; without that permission the field is cleared and
            // nothing is read.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.cellInfoLog = null;
                return;
            }

            //Get Cell Information.
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            // A null list leaves cellInfoLog as it was.
            if ( cellInfos != null ) {
                int cellInfosLength = cellInfos.size();
                for (int i = 0; i < cellInfosLength; ++i) {
                    //Get Cell Info.
                    CellInfo cellInfo = cellInfos.get(i);

                    // Unregistered cells are skipped, so only registered cells can produce a log.
                    if (!cellInfo.isRegistered()) { continue; }

                    // 1: LTE, 2: WCDMA, 3: GSM, 4: CDMA, 5: TD-SCDMA, 6: NR
                    int networkType = 0;
                    // The instanceof chain nests its API checks: WCDMA is tested only from API 18,
                    // and NR and TD-SCDMA only from Q. A cell matching none keeps type 0 and
                    // reaches the default case.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (cellInfo instanceof CellInfoLte) {
                            networkType = 1;
                        }
                        else if (cellInfo instanceof CellInfoGsm) {
                            networkType = 3;
                        }
                        else if (cellInfo instanceof CellInfoCdma) {
                            networkType = 4;
                        }
                        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if ( cellInfo instanceof CellInfoWcdma) {
                                networkType = 2;
                            }
                            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if ( cellInfo instanceof CellInfoNr) {
                                    networkType = 6;
                                }
                                else if ( cellInfo instanceof CellInfoTdscdma) {
                                    networkType = 5;
                                }
                            }
                        }
                    }

                    // Each case builds a fresh log only when its own API check passes; otherwise
                    // cellInfoLog keeps its previous value.
                    switch (networkType) {
                        case 4:
                            // CDMA is read only from R. No MCC or MNC is set, the base station ID
                            // serves as cell ID, and the single dBm reading is stored as both RSSI
                            // and txPower.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Get CDMA CellIdentiy Object.
                                CellIdentityCdma cellId = ((CellInfoCdma) cellInfo).getCellIdentity();

                                // Get CDMA CellSignalStrength object.
                                CellSignalStrengthCdma cellSS = ((CellInfoCdma) cellInfo).getCellSignalStrength();

                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();

                                //Network type.
                                cellInfoLog.setNetworkType(4);

                                //Cell ID.
                                cellInfoLog.setCellId(cellId.getBasestationId());

                                //RSSI, txPower.
                                int levelDbm = cellSS.getDbm();
                                cellInfoLog.setRssi(levelDbm);
                                cellInfoLog.setTxPower(levelDbm);
                            }
                            break;
                        case 1:
                            // Always true here, since the outer branch already requires API 17.
                            // LTE identity fields are read on any such version; signal fields are
                            // read only from R.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                // Get LTE CellIdentity Object.
                                CellIdentityLte cellId = ((CellInfoLte)cellInfo).getCellIdentity();
                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();
                                //Network type.
                                cellInfoLog.setNetworkType(1);
                                //Mobile Country Code, Mobile Network Code.
                                String mcc;
                                String mnc;
                                // From P the string getters are used. Earlier versions convert the
                                // integer MCC and MNC with String.valueOf, so 310 becomes "310"
                                // but an MNC of 05 becomes "5".
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    mcc = cellId.getMccString();
                                    mnc = cellId.getMncString();
                                } else {
                                    mcc = String.valueOf(cellId.getMcc());
                                    mnc = String.valueOf(cellId.getMnc());
                                }
                                cellInfoLog.setMcc(mcc);
                                cellInfoLog.setMnc(mnc);
                                //Cell ID.
                                cellInfoLog.setCellId(cellId.getCi());
                                //Physical Cell ID.
                                cellInfoLog.setPci(cellId.getPci());
                                //Tracking Area Code.
                                cellInfoLog.setTac(cellId.getTac());
                                //EARFCN. api 24(Android 7.0)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // The EARFCN getter needs API 24; on older versions the field
                                    // is left unset.
                                    cellInfoLog.setEarfcn(cellId.getEarfcn());
                                }
                                //Signal Strength.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    //Get LTE Cell Signal Strength.
                                    CellSignalStrengthLte cellSS = ((CellInfoLte)cellInfo).getCellSignalStrength();
                                    //RSRP
                                    cellInfoLog.addRsrp(cellSS.getRsrp());
                                    //RSRQ
                                    cellInfoLog.addRsrq(cellSS.getRsrq());
                                    //Band
                                    cellInfoLog.setBand(cellId.getBands());
                                    //Bandwidth
                                    cellInfoLog.setBandwidth(cellId.getBandwidth());
                                    //RSSI
                                    cellInfoLog.setRssi(cellSS.getRssi());
                                    //txPower
                                    cellInfoLog.setTxPower(cellSS.getDbm());
                                    //SINR
                                    cellInfoLog.addSinr(cellSS.getRssnr());
                                    //Timing Advance
                                    cellInfoLog.setTimingAdvance(cellSS.getTimingAdvance());
                                    //CQI
                                    cellInfoLog.setCqi(cellSS.getCqi());
                                }
                            }
                            // Below R the LTE log ends with identity fields and no signal values.
                            // From R it also carries RSRP, RSRQ, RSSNR as SINR, the band list,
                            // bandwidth, RSSI, getDbm as txPower, timing advance and CQI.
                            break;
                        case 5:
                            // TD-SCDMA needs both Q, to be recognised, and R, for this case to
                            // build a log.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Get TD-SCDMA CellIdentiy Object.
                                CellIdentityTdscdma cellId = ((CellInfoTdscdma) cellInfo).getCellIdentity();

                                // Get TD-SCDMA CellSignalStrength object.
                                CellSignalStrengthTdscdma cellSS = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();

                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();

                                //Network type.
                                cellInfoLog.setNetworkType(5);

                                //Mobile Country Code, Mobile Network Code.
                                cellInfoLog.setMcc(cellId.getMccString());
                                cellInfoLog.setMnc(cellId.getMncString());

                                //Cell ID.
                                cellInfoLog.setCellId(cellId.getCid());

                                //Location Area Code.
                                cellInfoLog.setTac(cellId.getLac());

                                //ASU level.
                                cellInfoLog.addRsrp(cellSS.getAsuLevel());

                                //RSSI, txPower.
                                int levelDbm = cellSS.getDbm();
                                // The ASU level above goes in through addRsrp rather than as a dBm
                                // RSRP. The single dBm reading fills both RSSI and txPower. The
                                // LAC is stored in the TAC field and the UARFCN in the EARFCN
                                // field.
                                cellInfoLog.setRssi(levelDbm);
                                cellInfoLog.setTxPower(levelDbm);

                                //UARFCN.
                                cellInfoLog.setEarfcn(cellId.getUarfcn());
                            }
                            break;
                        case 3:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Get GSM CellIdentiy Object.
                                CellIdentityGsm cellId = ((CellInfoGsm) cellInfo).getCellIdentity();

                                // Get GSM CellSignalStrength object.
                                CellSignalStrengthGsm cellSS = ((CellInfoGsm) cellInfo).getCellSignalStrength();

                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();

                                //Network type.
                                cellInfoLog.setNetworkType(3);

                                //Mobile Country Code, Mobile Network Code.
                                cellInfoLog.setMcc(cellId.getMccString());
                                cellInfoLog.setMnc(cellId.getMncString());

                                //Cell ID.
                                cellInfoLog.setCellId(cellId.getCid());

                                //Timing Advance.
                                cellInfoLog.setTimingAdvance(cellSS.getTimingAdvance());

                                //Location Area Code.
                                cellInfoLog.setTac(cellId.getLac());

                                //RSSI, txPower.
                                cellInfoLog.setRssi(cellSS.getRssi());
                                // GSM keeps RSSI from getRssi and txPower from getDbm as separate
                                // readings, and stores the LAC in the TAC field.
                                cellInfoLog.setTxPower(cellSS.getDbm());
                            }
                            break;
                        case 2:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Get WCDMA CellIdentiy Object.
                                CellIdentityWcdma cellId = ((CellInfoWcdma)cellInfo).getCellIdentity();

                                // Get WCDMA CellSignalStrength object.
                                CellSignalStrengthWcdma cellSS = ((CellInfoWcdma)cellInfo).getCellSignalStrength();

                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();

                                //Network type.
                                cellInfoLog.setNetworkType(2);

                                //Mobile Country Code, Mobile Network Code.
                                cellInfoLog.setMcc(cellId.getMccString());
                                cellInfoLog.setMnc(cellId.getMncString());

                                //Cell ID.
                                cellInfoLog.setCellId(cellId.getCid());

                                //Location Area Code.
                                cellInfoLog.setTac(cellId.getLac());

                                //RSSI, txPower.
                                int levelDbm = cellSS.getDbm();
                                // As in the TD-SCDMA case but without an ASU value: one dBm
                                // reading fills both RSSI and txPower, the LAC goes into TAC, and
                                // the UARFCN into EARFCN.
                                cellInfoLog.setRssi(levelDbm);
                                cellInfoLog.setTxPower(levelDbm);

                                //UARFCN.
                                cellInfoLog.setEarfcn(cellId.getUarfcn());
                            }
                            break;
                        case 6:
                            // NR identity fields need Q, signal fields need R, and the CQI report
                            // needs S, so on Q alone the NR log has no signal values.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Get NR CellIdentity Object.
                                CellIdentityNr cellId = ((CellIdentityNr)((CellInfoNr) cellInfo).getCellIdentity());
                                //Set Cell Information.
                                cellInfoLog = new RequestMessage.CellInfoLog();
                                String mcc = cellId.getMccString();
                                String mnc = cellId.getMncString();
                                // The NR cell identity is a long and goes through the same
                                // setCellId as the other types' IDs.
                                long nci = cellId.getNci();
                                //Network type.
                                cellInfoLog.setNetworkType(6);
                                //Mobile Country Code, Mobile Network Code.
                                cellInfoLog.setMcc(mcc);
                                cellInfoLog.setMnc(mnc);
                                //Cell ID.
                                cellInfoLog.setCellId(nci);
                                // set PCI
                                cellInfoLog.setPci(cellId.getPci());
                                //Tracking Area Code.
                                cellInfoLog.setTac(cellId.getTac());
                                //EARFCN(NRARFCN).
                                cellInfoLog.setEarfcn(cellId.getNrarfcn());
                                //Signal Strength.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // Get CellSignalStrengthNr object.
                                    CellSignalStrengthNr cellSS = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
                                    // RSRP
                                    cellInfoLog.addRsrp(cellSS.getCsiRsrp());
                                    // RSRQ
                                    cellInfoLog.addRsrq(cellSS.getCsiRsrq());
                                    // Band
                                    cellInfoLog.setBand(cellId.getBands());
                                    //RSSI, txPower.
                                    int levelDbm = cellSS.getDbm();
                                    // These CSI-based values are the first entries; on Q and later
                                    // the two-argument constructor may then add SS-based RSRQ,
                                    // RSRP and SINR from SignalStrengthFetcher to the same log.
                                    cellInfoLog.setRssi(levelDbm);
                                    cellInfoLog.setTxPower(levelDbm);
                                    // SINR
                                    cellInfoLog.addSinr(cellSS.getCsiSinr());
                                    // CQI
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        cellInfoLog.setCqi(cellSS.getCsiCqiReport());
                                    }
                                }
                            }
                            break;
                        default:
                            // Reached for type 0, a registered cell matching none of the tests,
                            // such as an NR cell below Q. It discards any log built for an earlier
                            // cell in the list.
                            this.cellInfoLog = null;
                            break;
                    }
                }
            } // end of if ( cellInfos != null)
        } else {
            //Get Cell Info For GSM Cells.
            CellLocation cellLocation = telephonyManager.getCellLocation();

            // Below API 17 only the legacy CellLocation is read, and only its GSM form is used;
            // any other form gives null.
            if (cellLocation == null || !(cellLocation instanceof GsmCellLocation)) {
                this.cellInfoLog = null;
            } else {
                // A GSM location always yields a log tagged type 3, even when the cell ID is
                // unknown (-1) and so left unset.
                cellInfoLog = new RequestMessage.CellInfoLog();
                GsmCellLocation cellLocationGsm = (GsmCellLocation)telephonyManager.getCellLocation();

                //When Current Cell ID is available
                if (cellLocationGsm.getCid() > -1){
                    //Set cell id.
                    cellInfoLog.setCellId(cellLocationGsm.getCid());
                }
                //Network type.
                cellInfoLog.setNetworkType(3);
            }
        }
    }
}
