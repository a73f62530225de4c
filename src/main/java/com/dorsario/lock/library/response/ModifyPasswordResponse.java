package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * Reply to a password change; it has no payload.
 */
public class ModifyPasswordResponse extends Response {
}
