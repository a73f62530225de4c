package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * Reply to deleting all paired users; it has no payload.
 */
public class DeleteAllPairedUserResponse extends Response {
}
