// Stand-in for the Paragon Open Dictionary API's Error (not served): the error a dictionary reports;
// the program only names the type.
package com.paragon.open.dictionary.api;

public class Error {
}
