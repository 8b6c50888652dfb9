package com.evlabex.sdk.beacon.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;

import com.evlabex.sdk.beacon.BeaconIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * ScanFilter and its builder exist only from API level 21.
 */
@TargetApi(21)
public class BeaconScanFilters {

    /**
     * These are the arguments for ScanFilter.Builder.setManufacturerData. Data and mask always
     * have equal length.
     */
    class ManufacturerData {
        public int companyId;
        public byte[] data;
        public byte[] mask;
    }

    /**
     * Builds one scan filter per manufacturer data entry of each identity.
     * @return Scan Filters for matching Beacons
     */
    public List<ScanFilter> buildScanFilters(List<BeaconIdentity> identities) {

        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

        // An empty identity list, or identities without manufacturer ids, give an empty filter
        // list.
        for (BeaconIdentity identity : identities) {
            List<ManufacturerData> manufacturerDatas = buildManufacturerData(identity);
            for (ManufacturerData manufacturerData : manufacturerDatas){
                // One filter per company id, since a filter carries a single manufacturer id.
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setManufacturerData(manufacturerData.companyId, manufacturerData.data, manufacturerData.mask);
                scanFilters.add(builder.build());
            }
        }

        return scanFilters;
    }

    /**
     * Builds manufacturer data and mask for each manufacturer id of the identity.
     * Bytes before the start offset are ignored, bytes from the start offset up to
     * the end offset must match the identity's value.
     * @return ManufacturerData containing company id, data and mask
     */
    public List<ManufacturerData> buildManufacturerData(BeaconIdentity identity){

        List<ManufacturerData> manufacturerDatas = new ArrayList<ManufacturerData>();

        for (int companyId:identity.getManufacturerIds()) {

            long matchValue = identity.getMatchValue();

            int startPos = identity.getStartOffset();
            int endPos = identity.getEndOffset();

            // offsets include the 2-byte manufacturer id, which is not part of the data
            int end = endPos + 1;

            // Length is endPos - 1. With startPos 4 and endPos 7, data and mask hold 6 bytes.
            byte[] data = new byte[end-2];
            byte[] mask = new byte[end-2];

            // Only the matched span is encoded. For offsets 4 to 7 that is 4 bytes.
            byte[] bytes = BeaconIdentity.toByteArray(matchValue, endPos-startPos+1);

            for (int i=2; i<=endPos; i++) {

                int index = i-2;

                // In the 4 to 7 example, indexes 0 and 1 are zero with mask 0, and indexes 2 to 5
                // take bytes 0 to 3.
                if (i < startPos) {
                    data[index] = 0;
                    mask[index] = 0;
                } else {
                    data[index] = bytes[i - startPos];
                    mask[index] = (byte)0xFF;
                }
            }

            // build ManufacturerData
            ManufacturerData manufacturerData = new ManufacturerData();
            manufacturerData.companyId = companyId;
            manufacturerData.data = data;
            manufacturerData.mask = mask;

            manufacturerDatas.add(manufacturerData);
        }

        return manufacturerDatas;
    }
}
