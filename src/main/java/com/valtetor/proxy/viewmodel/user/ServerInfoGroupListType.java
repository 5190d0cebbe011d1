/*
 * Gson type token that keeps the full generic list-of-ServerInfoGroup type at runtime.
 */
package com.valtetor.proxy.viewmodel.user;

import com.google.gson.reflect.TypeToken;
import com.valtetor.proxy.bean.ServerInfoGroup;

import java.util.List;

public final class ServerInfoGroupListType extends TypeToken<List<? extends ServerInfoGroup>> {

}
