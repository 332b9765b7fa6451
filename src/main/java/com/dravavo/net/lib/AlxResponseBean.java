/*
 * adList holds untyped elements, so every reader must cast them.
 */
package com.dravavo.net.lib;

import java.util.List;

/** An ad server response: its request id and the ads it holds. */
public class AlxResponseBean {
    public String requestId;
    public List<?> adList;
}
