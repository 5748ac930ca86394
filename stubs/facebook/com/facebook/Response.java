// Stand-in for the Facebook SDK's Response: the answer of a stand-in Request, which carries nothing more.
package com.facebook;

public class Response {
}
