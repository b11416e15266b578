package com.selnenia.ddpsl.ddp;

import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;

/**
 * Login service whose check-in only records the current time, so interval checks treat it as just
 * done.
 */
public class DDPService extends DdpslAbstractLoginService {

    private static final String TAG = "DDPService";

    public DDPService(){
        super(DDPService.class.getSimpleName());
    }

    public DDPService(String name){
        super(name);
    }

    /**
     * checkin call here is just a place holder to uniform the call.
     */
    @Override
    public void checkin() {
        // we will assume the checkin was successful
        sLastCheckinTime = System.currentTimeMillis();
    }
}
