package cn.com.pridetro.android.util;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Subclassing TypeToken keeps the HashMap<String, Object> type argument available to Gson at
 * runtime.
 */
class PostFormRequestTaskTypeToken extends TypeToken<HashMap<String,Object>>{
    final PostFormRequestTask outer;
    PostFormRequestTaskTypeToken(PostFormRequestTask outer){this.outer=outer;}
}
