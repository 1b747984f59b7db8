package com.fenrovia.engine;

import java.io.File;

/**
 * @ingroup SAILS_Engine
 * @brief [SAILS Internal] Holds basic information about a building.
 *
 */
class SAILSBuilding {
    String buildingId;
    String buildingCode;
    String buildingName;
    String floorName;
    String mapPath;
    int floorCount;
    int levelIndex;
    boolean loaded;
    File cacheFile;
    String cachePath;

    /**
     * Cache file and path stay null until a cache is assigned.
     */
    SAILSBuilding(){
        floorCount = 0;
        levelIndex = 0;
        loaded = false;
        cacheFile = null;
        cachePath = null;
    }
}
