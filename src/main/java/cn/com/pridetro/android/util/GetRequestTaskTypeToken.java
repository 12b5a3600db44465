package cn.com.pridetro.android.util;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Subclassing TypeToken keeps the Map<String, Object> type argument available to Gson at runtime.
 */
class GetRequestTaskTypeToken extends TypeToken<Map<String, Object>>{
    final GetRequestTask outer;
    GetRequestTaskTypeToken(GetRequestTask outer){this.outer=outer;}
}
