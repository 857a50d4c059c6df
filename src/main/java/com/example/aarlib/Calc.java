/*
 * Prints a fixed greeting to standard output and returns an integer plus one.
 */
package com.example.aarlib;

public class Calc {
    public void sayHello(){
        System.out.println("hello world");
    }

    public int increment(int a){
        return a+1;
    }
}
