/*
 * Callback for whether server goods were obtained, with no payload.
 */
package com.example.gnsslevel;

public interface IgetSHTBServerGoods {
    void onGetSHTBServerGoods();
    void onNoSHTBServerGoods();
}
