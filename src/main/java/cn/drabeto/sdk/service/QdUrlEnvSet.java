package cn.drabeto.sdk.service;

import cn.drabeto.sdk.entity.GuildBaseInfo;

class QdUrlEnvSet {

    /** The status check's address, the manifest's meta-data STATUS_URL. */
    static String getStatusUrl() {
        return GuildBaseInfo.getInstance().getMetaUrl("STATUS_URL");
    }
}
