/*
 * Fetches and shows an interstitial through the imported ad SDK and forwards the outcome to an
 * ADGInterstitialListener. loadRequest stores the network ID and event name, sets up the request
 * and fetches. The request listener then either displays the ad and reports success, or reports
 * failure, and in both cases clears eventName so a later loadRequest can run. A separate location
 * helper can be started, paused and resumed, and passes better location fixes to the SDK's request
 * class.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.location.Location;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class ADGMillennialWrapper{

    protected ADGInterstitialListener listener;
    ADGMillennialWrapperLocation locationValet = null;
    private String _TAG = "ADG";
    private ADGConsts.ADGInterstitialADNWID adnwid;
    private String eventName = null;


    public void loadRequest(String apid, Context ct, ADGInterstitialListener lis, Boolean locationOn, ADGConsts.ADGInterstitialADNWID adnwid, String eventName){
        // A null listener leaves any listener from an earlier call in place.
        if(lis != null){
            listener = lis;
        }

        /*
         * A new request is only started when no previous request is pending
         */
        if(this.eventName == null){
            // eventName works as the pending flag: it is non-null while a request is outstanding,
            // so overlapping calls are ignored rather than queued.
            this.adnwid = adnwid;
            this.eventName = eventName;

            final MMInterstitial interstitial = new MMInterstitial(ct);
            final MMRequest request = new MMRequest();

            // attach the request
            interstitial.setMMRequest(request);

            // set ad unit identifier and fetch
            interstitial.setApid(apid);
            interstitial.fetch();

            interstitial.setListener(new RequestListener() {

                @Override
                public void MMAdOverlayClosed(MMAd arg0) {
                }

                @Override
                public void MMAdOverlayLaunched(MMAd arg0) {
                }

                @Override
                public void MMAdRequestIsCaching(MMAd arg0) {
                }

                @Override
                public void onSingleTap(MMAd arg0) {
                }

                @Override
                public void requestCompleted(MMAd arg0) {
                    // The ad is displayed as soon as loading completes, before the listener is
                    // told.
                    interstitial.display();
                    if(listener != null){
                        listener.onReceiveInterstitialAd(ADGMillennialWrapper.this.adnwid, ADGMillennialWrapper.this.eventName);
                    }

                    // Clearing eventName here re-enables loadRequest; a request that neither
                    // completes nor fails keeps later calls blocked.
                    finishRequest();
                }

                @Override
                public void requestFailed(MMAd arg0, MMException e) {
                    if(listener != null){
                        listener.onFailedToReceiveInterstitialAd(e.getMessage(), ADGMillennialWrapper.this.adnwid, ADGMillennialWrapper.this.eventName);
                    }

                    finishRequest();
                }
            });

        }
    }

    private void finishRequest(){
        eventName = null;
    }


    public void startGettingLocation(Context ct){
        // Only the first call creates the helper; later calls, even with another Context, keep
        // using it.
        if(locationValet == null){
            locationValet = new ADGMillennialWrapperLocation(ct,
                    new ADGMillennialWrapperLocation.ILocationValetListener() {
                        @Override
                        public void onBetterLocationFound(Location userLocation) {
                            // Each better fix becomes the SDK's static user location, which later
                            // requests use.
                            MMRequest.setUserLocation(userLocation);
                        }
                    });
        }
    }

    public void stopLocation(){
        // Does nothing until startGettingLocation has created the helper; resumeLocation behaves
        // the same way.
        if(locationValet != null){
            locationValet.stopAquire();
        }
    }

    public void resumeLocation(){
        if(locationValet != null){
            locationValet.startAquire(true);
        }
    }

}
