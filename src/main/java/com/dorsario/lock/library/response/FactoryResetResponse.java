package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * Reply to a factory reset; it has no payload.
 */
public class FactoryResetResponse extends Response {
}
