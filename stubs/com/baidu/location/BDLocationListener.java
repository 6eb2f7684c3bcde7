/* Stand-in for Baidu's location listener (see com.baidu.location.LocationClient). */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
