/*
 * Enumerates the API method names as constants. They are written in lowerCamelCase, so name()
 * returns exactly these spellings, and renaming a constant changes that string.
 */
package tv.calsabex.model;

public enum ApiMethod {
        login,
        getChannelList,
        getVodList,
        getVodGenres,
        getVodUrl,
        updateArcPlayInfo,
        getChannelUrl,
        changeParentCode,
        getSettingsParent,
        setSettings,
        commitParentManager,
        commitVodSettings,
        logout,
        networkError,
        getVodInfo,
        getEpgList,
        clearVodList,
        getTestAccount,
        getEpgGridData,
        trialIsGranted,
        getFullListChannels,
        setLocale,
        getServiceProtocol,
        getEpgCurrent,
        getVodSettingsParent,
        updatePlayerInfo
}
