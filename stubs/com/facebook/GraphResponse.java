// Stand-in for the Facebook SDK's Graph response (com.facebook.GraphResponse): an empty reply.
package com.facebook;

public class GraphResponse {
}
