package com.google.android.material;

public final class R {

  public static final class anim {
    
    public static int a = 1677787165;

    
    public static int b = 1677787166;

    
    public static int c = 1677787167;

    
    public static int d = 1677787168;
  }

  public static final class animator {
    
    public static int a = 1677852703;

    
    public static int b = 1677852704;

    
    public static int c = 1677852705;

    
    public static int d = 1677852706;

    
    public static int e = 1677852708;

    
    public static int f = 1677852709;

    
    public static int g = 1677852710;

    
    public static int h = 1677852711;
  }

  public static final class attr {
    
    public static int a = 1677918300;

    
    public static int b = 1677918337;

    
    public static int c = 1677918339;

    
    public static int d = 1677918439;

    
    public static int e = 1677918490;

    
    public static int f = 1677918491;

    
    public static int g = 1677918495;

    
    public static int h = 1677918496;

    
    public static int i = 1677918506;

    
    public static int j = 1677918508;

    
    public static int k = 1677918522;

    
    public static int l = 1677918529;

    
    public static int m = 1677918531;

    
    public static int n = 1677918597;

    
    public static int o = 1677918672;

    
    public static int p = 1677918677;

    
    public static int q = 1677918678;

    
    public static int r = 1677918679;

    
    public static int s = 1677918684;

    
    public static int t = 1677918864;

    
    public static int u = 1677918896;

    
    public static int v = 1677918897;

    
    public static int w = 1677919050;

    
    public static int x = 1677919057;

    
    public static int y = 1677919058;

    
    public static int z = 1677919062;

    
    public static int A = 1677919072;

    
    public static int B = 1677919073;

    
    public static int C = 1677919078;

    
    public static int D = 1677919080;

    
    public static int E = 1677919083;

    
    public static int F = 1677919093;

    
    public static int G = 1677919100;

    
    public static int H = 1677919101;

    
    public static int I = 1677919102;

    
    public static int J = 1677919123;

    
    public static int K = 1677919136;

    
    public static int L = 1677919137;

    
    public static int M = 1677919140;

    
    public static int N = 1677919141;

    
    public static int O = 1677919143;

    
    public static int P = 1677919144;

    
    public static int Q = 1677919145;

    
    public static int R = 1677919146;

    
    public static int S = 1677919147;

    
    public static int T = 1677919151;

    
    public static int U = 1677919152;

    
    public static int V = 1677919153;

    
    public static int W = 1677919155;

    
    public static int X = 1677919159;

    
    public static int Y = 1677919169;

    
    public static int Z = 1677919175;

    
    public static int a0 = 1677919192;

    
    public static int b0 = 1677919297;

    
    public static int c0 = 1677919308;

    
    public static int d0 = 1677919331;

    
    public static int e0 = 1677919342;

    
    public static int f0 = 1677919343;

    
    public static int g0 = 1677919344;

    
    public static int h0 = 1677919378;

    
    public static int i0 = 1677919379;

    
    public static int j0 = 1677919380;

    
    public static int k0 = 1677919381;

    
    public static int l0 = 1677919382;

    
    public static int m0 = 1677919383;

    
    public static int n0 = 1677919384;

    
    public static int o0 = 1677919385;

    
    public static int p0 = 1677919484;

    
    public static int q0 = 1677919518;

    
    public static int r0 = 1677919582;

    
    public static int s0 = 1677919617;

    
    public static int t0 = 1677919648;
  }

  public static final class bool {}

  public static final class color {
    
    public static int A = 1678050267;

    
    public static int B = 1678050268;

    
    public static int C = 1678050269;

    
    public static int D = 1678050270;

    
    public static int E = 1678050271;

    
    public static int F = 1678050272;

    
    public static int G = 1678050273;

    
    public static int H = 1678050274;

    
    public static int I = 1678050275;

    
    public static int J = 1678050276;

    
    public static int K = 1678050277;

    
    public static int L = 1678050278;

    
    public static int M = 1678050279;

    
    public static int N = 1678050280;

    
    public static int O = 1678050281;

    
    public static int P = 1678050282;

    
    public static int Q = 1678050283;

    
    public static int R = 1678050297;

    
    public static int S = 1678050322;

    
    public static int T = 1678050349;

    
    public static int U = 1678050350;

    
    public static int V = 1678050353;

    
    public static int a = 1678049495;

    
    public static int b = 1678050238;

    
    public static int c = 1678050239;

    
    public static int d = 1678050240;

    
    public static int e = 1678050241;

    
    public static int f = 1678050242;

    
    public static int g = 1678050243;

    
    public static int h = 1678050244;

    
    public static int i = 1678050245;

    
    public static int j = 1678050246;

    
    public static int k = 1678050247;

    
    public static int l = 1678050248;

    
    public static int m = 1678050249;

    
    public static int n = 1678050250;

    
    public static int o = 1678050251;

    
    public static int p = 1678050252;

    
    public static int q = 1678050253;

    
    public static int r = 1678050254;

    
    public static int s = 1678050255;

    
    public static int t = 1678050256;

    
    public static int u = 1678050257;

    
    public static int v = 1678050258;

    
    public static int w = 1678050259;

    
    public static int x = 1678050260;

    
    public static int y = 1678050263;

    
    public static int z = 1678050264;
  }

  public static final class dimen {
    
    public static int a = 1678114969;

    
    public static int b = 1678114970;

    
    public static int c = 1678114971;

    
    public static int d = 1678114981;

    
    public static int e = 1678114986;

    
    public static int f = 1678114990;

    
    public static int g = 1678114991;

    
    public static int h = 1678114996;

    
    public static int i = 1678115002;

    
    public static int j = 1678115011;

    
    public static int k = 1678115012;

    
    public static int l = 1678115018;

    
    public static int m = 1678115051;

    
    public static int n = 1678115052;

    
    public static int o = 1678115055;

    
    public static int p = 1678115056;

    
    public static int q = 1678115057;

    
    public static int r = 1678115060;

    
    public static int s = 1678115064;

    
    public static int t = 1678115066;

    
    public static int u = 1678115082;

    
    public static int v = 1678115117;

    
    public static int w = 1678115119;

    
    public static int x = 1678115121;

    
    public static int y = 1678115122;

    
    public static int z = 1678115328;

    
    public static int A = 1678115510;

    
    public static int B = 1678115517;

    
    public static int C = 1678115557;

    
    public static int D = 1678115558;

    
    public static int E = 1678115564;

    
    public static int F = 1678115578;

    
    public static int G = 1678115579;

    
    public static int H = 1678115580;

    
    public static int I = 1678115581;

    
    public static int J = 1678115582;

    
    public static int K = 1678115583;

    
    public static int L = 1678115654;

    
    public static int M = 1678115655;

    
    public static int N = 1678115656;

    
    public static int O = 1678115662;

    
    public static int P = 1678115665;

    
    public static int Q = 1678115670;

    
    public static int R = 1678115671;

    
    public static int S = 1678115672;

    
    public static int T = 1678115673;

    
    public static int U = 1678115674;

    
    public static int V = 1678115675;

    
    public static int W = 1678115676;

    
    public static int X = 1678115677;

    
    public static int Y = 1678115678;

    
    public static int Z = 1678115679;

    
    public static int a0 = 1678115684;

    
    public static int b0 = 1678115685;

    
    public static int c0 = 1678115693;

    
    public static int d0 = 1678115694;

    
    public static int e0 = 1678115696;

    
    public static int f0 = 1678115698;

    
    public static int g0 = 1678115699;

    
    public static int h0 = 1678115702;

    
    public static int i0 = 1678115734;

    
    public static int j0 = 1678115735;

    
    public static int k0 = 1678115737;

    
    public static int l0 = 1678115741;

    
    public static int m0 = 1678115742;

    
    public static int n0 = 1678115743;

    
    public static int o0 = 1678115754;

    
    public static int p0 = 1678115755;

    
    public static int q0 = 1678115756;

    
    public static int r0 = 1678115757;

    
    public static int s0 = 1678115758;

    
    public static int t0 = 1678115759;

    
    public static int u0 = 1678115780;

    
    public static int v0 = 1678115782;

    
    public static int w0 = 1678115811;

    
    public static int x0 = 1678115813;

    
    public static int y0 = 1678115824;

    
    public static int z0 = 1678115845;

    
    public static int A0 = 1678115864;

    
    public static int B0 = 1678115871;

    
    public static int C0 = 1678115872;

    
    public static int D0 = 1678115873;

    
    public static int E0 = 1678115874;

    
    public static int F0 = 1678115879;

    
    public static int G0 = 1678115884;
  }

  public static final class drawable {
    
    public static int a = 1678180516;

    
    public static int b = 1678180520;

    
    public static int c = 1678180574;

    
    public static int d = 1678180592;

    
    public static int e = 1678180594;

    
    public static int f = 1678180602;

    
    public static int g = 1678180603;

    
    public static int h = 1678180604;

    
    public static int i = 1678180613;

    
    public static int j = 1678180616;

    
    public static int k = 1678180622;

    
    public static int l = 1678180638;
  }

  public static final class id {
    
    public static int a = 1678246008;

    
    public static int b = 1678246019;

    
    public static int c = 1678246021;

    
    public static int d = 1678246033;

    
    public static int e = 1678246041;

    
    public static int f = 1678246059;

    
    public static int g = 1678246061;

    
    public static int h = 1678246062;

    
    public static int i = 1678246122;

    
    public static int j = 1678246132;

    
    public static int k = 1678246159;

    
    public static int l = 1678246186;

    
    public static int m = 1678246193;

    
    public static int n = 1678246194;

    
    public static int o = 1678246195;

    
    public static int p = 1678246196;

    
    public static int q = 1678246197;

    
    public static int r = 1678246198;

    
    public static int s = 1678246199;

    
    public static int t = 1678246200;

    
    public static int u = 1678246201;

    
    public static int v = 1678246202;

    
    public static int w = 1678246203;

    
    public static int x = 1678246204;

    
    public static int y = 1678246205;

    
    public static int z = 1678246207;

    
    public static int A = 1678246208;

    
    public static int B = 1678246209;

    
    public static int C = 1678246210;

    
    public static int D = 1678246218;

    
    public static int E = 1678246220;

    
    public static int F = 1678246221;

    
    public static int G = 1678246222;

    
    public static int H = 1678246223;

    
    public static int I = 1678246225;

    
    public static int J = 1678246226;

    
    public static int K = 1678246227;

    
    public static int L = 1678246228;

    
    public static int M = 1678246229;

    
    public static int N = 1678246232;

    
    public static int O = 1678246233;

    
    public static int P = 1678246234;

    
    public static int Q = 1678246235;

    
    public static int R = 1678246236;

    
    public static int S = 1678246239;

    
    public static int T = 1678246241;

    
    public static int U = 1678246242;

    
    public static int V = 1678246243;

    
    public static int W = 1678246244;

    
    public static int X = 1678246245;

    
    public static int Y = 1678246248;

    
    public static int Z = 1678246249;

    
    public static int a0 = 1678246250;

    
    public static int b0 = 1678246251;

    
    public static int c0 = 1678246252;

    
    public static int d0 = 1678246253;

    
    public static int e0 = 1678246254;

    
    public static int f0 = 1678246255;

    
    public static int g0 = 1678246257;

    
    public static int h0 = 1678246331;

    
    public static int i0 = 1678246359;

    
    public static int j0 = 1678246371;

    
    public static int k0 = 1678246372;

    
    public static int l0 = 1678246428;

    
    public static int m0 = 1678246429;

    
    public static int n0 = 1678246431;

    
    public static int o0 = 1678246432;

    
    public static int p0 = 1678246433;

    
    public static int q0 = 1678246434;

    
    public static int r0 = 1678246435;

    
    public static int s0 = 1678246436;

    
    public static int t0 = 1678246446;

    
    public static int u0 = 1678246463;

    
    public static int v0 = 1678246471;
  }

  public static final class integer {
    
    public static int a = 1678311426;

    
    public static int b = 1678311468;

    
    public static int c = 1678311480;
  }

  public static final class interpolator {}

  public static final class layout {
    
    public static int a = 1678442536;

    
    public static int b = 1678442537;

    
    public static int c = 1678442540;

    
    public static int d = 1678442541;

    
    public static int e = 1678442543;

    
    public static int f = 1678442545;

    
    public static int g = 1678442546;

    
    public static int h = 1678442548;

    
    public static int i = 1678442549;

    
    public static int j = 1678442550;

    
    public static int k = 1678442558;

    
    public static int l = 1678442559;

    
    public static int m = 1678442560;

    
    public static int n = 1678442566;

    
    public static int o = 1678442567;

    
    public static int p = 1678442568;

    
    public static int q = 1678442570;

    
    public static int r = 1678442571;

    
    public static int s = 1678442572;

    
    public static int t = 1678442573;

    
    public static int u = 1678442581;

    
    public static int v = 1678442582;

    
    public static int w = 1678442583;

    
    public static int x = 1678442585;

    
    public static int y = 1678442587;

    
    public static int z = 1678442590;

    
    public static int A = 1678442591;

    
    public static int B = 1678442594;

    
    public static int C = 1678442596;

    
    public static int D = 1678442597;

    
    public static int E = 1678442603;

    
    public static int F = 1678442604;
  }

  public static final class plurals {
    
    public static int a = 1678639110;
  }

  public static final class string {
    
    public static int a = 1678770262;

    
    public static int b = 1678770282;

    
    public static int c = 1678770283;

    
    public static int d = 1678770284;

    
    public static int e = 1678770287;

    
    public static int f = 1678770390;

    
    public static int g = 1678770391;

    
    public static int h = 1678770431;

    
    public static int i = 1678770595;

    
    public static int j = 1678770680;

    
    public static int k = 1678770681;

    
    public static int l = 1678770682;

    
    public static int m = 1678770683;

    
    public static int n = 1678770684;

    
    public static int o = 1678770690;

    
    public static int p = 1678770691;

    
    public static int q = 1678770692;

    
    public static int r = 1678770694;

    
    public static int s = 1678770695;

    
    public static int t = 1678770696;

    
    public static int u = 1678770699;

    
    public static int v = 1678770764;

    
    public static int w = 1678770765;

    
    public static int x = 1678770766;

    
    public static int y = 1678770775;

    
    public static int z = 1678770776;

    
    public static int A = 1678770777;

    
    public static int B = 1678770778;

    
    public static int C = 1678770779;

    
    public static int D = 1678770780;

    
    public static int E = 1678770783;

    
    public static int F = 1678770784;

    
    public static int G = 1678770785;

    
    public static int H = 1678770788;

    
    public static int I = 1678770790;

    
    public static int J = 1678770791;

    
    public static int K = 1678770792;

    
    public static int L = 1678770793;

    
    public static int M = 1678770794;

    
    public static int N = 1678770795;

    
    public static int O = 1678770796;

    
    public static int P = 1678770797;

    
    public static int Q = 1678770798;

    
    public static int R = 1678770799;

    
    public static int S = 1678770800;

    
    public static int T = 1678770801;

    
    public static int U = 1678770802;

    
    public static int V = 1678770804;

    
    public static int W = 1678770806;

    
    public static int X = 1678770810;

    
    public static int Y = 1678770811;

    
    public static int Z = 1678770812;

    
    public static int a0 = 1678770813;

    
    public static int b0 = 1678770814;

    
    public static int c0 = 1678770815;

    
    public static int d0 = 1678770816;

    
    public static int e0 = 1678770817;

    
    public static int f0 = 1678770818;

    
    public static int g0 = 1678770819;

    
    public static int h0 = 1678770842;

    
    public static int i0 = 1678770920;
  }

  public static final class style {
    
    public static int a = 1678835720;

    
    public static int b = 1678835721;

    
    public static int c = 1678836038;

    
    public static int d = 1678836041;

    
    public static int e = 1678836051;

    
    public static int f = 1678836130;

    
    public static int g = 1678836311;

    
    public static int h = 1678836506;

    
    public static int i = 1678836356;

    
    public static int j = 1678836392;

    
    public static int k = 1678836636;

    
    public static int l = 1678836638;

    
    public static int m = 1678836639;

    
    public static int n = 1678836640;

    
    public static int o = 1678836641;

    
    public static int p = 1678836644;

    
    public static int q = 1678836645;

    
    public static int r = 1678836646;

    
    public static int s = 1678836663;

    
    public static int t = 1678836711;

    
    public static int u = 1678836714;

    
    public static int v = 1678836747;

    
    public static int w = 1678836758;

    
    public static int x = 1678836760;

    
    public static int y = 1678836788;

    
    public static int z = 1678836808;

    
    public static int A = 1678836810;

    
    public static int B = 1678836813;

    
    public static int C = 1678836859;

    
    public static int D = 1678836860;

    
    public static int E = 1678836868;

    
    public static int F = 1678836880;

    
    public static int G = 1678836886;

    
    public static int H = 1678836882;

    
    public static int I = 1678836887;

    
    public static int J = 1678836892;

    
    public static int K = 1678836893;

    
    public static int L = 1678836894;

    
    public static int M = 1678836896;

    
    public static int N = 1678836899;

    
    public static int O = 1678836900;

    
    public static int P = 1678836901;

    
    public static int Q = 1678836925;

    
    public static int R = 1678836936;

    
    public static int S = 1678836937;

    
    public static int T = 1678836938;

    
    public static int U = 1678836958;

    
    public static int V = 1678836960;

    
    public static int W = 1678836968;

    
    public static int X = 1678836972;
  }

  public static final class styleable {
    public static int A = 21;

    public static int A0 = 18;

    public static int A1 = 1;

    public static int A2 = 7;

    public static int A3 = 2;

    public static int A4 = 25;

    public static int B = 22;

    public static int B0 = 19;

    public static int B1 = 2;

    public static int B2 = 8;

    public static int B4 = 26;

    public static int B5;

    public static int C = 23;

    public static int C0 = 20;

    public static int C1 = 3;

    public static int C2 = 9;

    public static int C3;

    public static int C4 = 27;

    public static int C5 = 1;

    public static int D = 24;

    public static int D0 = 21;

    public static int D1 = 4;

    public static int D4 = 28;

    public static int D5 = 2;

    public static int E = 25;

    public static int E0 = 22;

    public static int E1 = 5;

    public static int E2;

    public static int E3;

    public static int E4 = 29;

    public static int E5 = 3;

    public static int F = 26;

    public static int F0 = 23;

    public static int F1 = 6;

    public static int F2 = 1;

    public static int F4 = 30;

    public static int F5 = 4;

    public static int G = 27;

    public static int G0 = 24;

    public static int G1 = 7;

    public static int G2 = 2;

    public static int G3;

    public static int G4 = 31;

    public static int G5 = 5;

    public static int H0 = 25;

    public static int H1 = 8;

    public static int H2 = 3;

    public static int H3 = 1;

    public static int H4 = 32;

    public static int H5 = 6;

    public static int I;

    public static int I0 = 26;

    public static int I1 = 9;

    public static int I2 = 4;

    public static int I3 = 2;

    public static int I4 = 33;

    public static int I5 = 7;

    public static int J = 1;

    public static int J0 = 27;

    public static int J1 = 10;

    public static int J2 = 5;

    public static int J3 = 3;

    public static int J4 = 34;

    public static int J5 = 8;

    public static int K = 2;

    public static int K0 = 28;

    public static int K1 = 11;

    public static int K2 = 6;

    public static int K3 = 4;

    public static int K4 = 35;

    public static int L = 3;

    public static int L0 = 29;

    public static int L1 = 12;

    public static int L2 = 7;

    public static int L3 = 5;

    public static int L4 = 36;

    public static int M = 4;

    public static int M0 = 30;

    public static int M1 = 13;

    public static int M2 = 11;

    public static int M3 = 6;

    public static int M4 = 37;

    public static int N = 5;

    public static int N0 = 31;

    public static int N1 = 14;

    public static int N2 = 12;

    public static int N3 = 7;

    public static int N4 = 38;

    public static int O = 6;

    public static int O0 = 32;

    public static int O1 = 15;

    public static int O3 = 8;

    public static int O4 = 39;

    public static int P = 7;

    public static int P0 = 33;

    public static int P1 = 16;

    public static int P2;

    public static int P3 = 9;

    public static int P4 = 40;

    public static int Q = 8;

    public static int Q0 = 34;

    public static int Q1 = 17;

    public static int Q2 = 1;

    public static int Q4 = 41;

    public static int R = 9;

    public static int R0 = 35;

    public static int R1 = 18;

    public static int R2 = 2;

    public static int R3 = 2;

    public static int R4 = 42;

    public static int S = 10;

    public static int S0 = 36;

    public static int S1 = 19;

    public static int S2 = 3;

    public static int S3 = 3;

    public static int S4 = 43;

    public static int T = 11;

    public static int T0 = 37;

    public static int T1 = 21;

    public static int T2 = 4;

    public static int T3 = 4;

    public static int T4 = 44;

    public static int U = 12;

    public static int U0 = 39;

    public static int U1 = 22;

    public static int U2 = 6;

    public static int U3 = 5;

    public static int U4 = 45;

    public static int V = 13;

    public static int V0 = 40;

    public static int V1 = 23;

    public static int V2 = 7;

    public static int V3 = 6;

    public static int V4 = 46;

    public static int W = 14;

    public static int W0 = 41;

    public static int W2 = 8;

    public static int W4 = 47;

    public static int X = 15;

    public static int X1;

    public static int X2 = 9;

    public static int X3;

    public static int X4 = 48;

    public static int Y = 16;

    public static int Y0;

    public static int Y1 = 1;

    public static int Y2 = 10;

    public static int Y4 = 49;

    public static int Z = 17;

    public static int Z0 = 1;

    public static int Z1 = 2;

    public static int Z3;

    public static int Z4 = 50;

    public static int a0 = 18;

    public static int a2 = 3;

    public static int a3;

    public static int a5 = 51;

    public static int b;

    public static int b0 = 19;

    public static int b1;

    public static int b2 = 4;

    public static int b3 = 1;

    public static int b4;

    public static int b5 = 52;

    public static int c = 1;

    public static int c0 = 20;

    public static int c1 = 1;

    public static int c2 = 5;

    public static int c3 = 2;

    public static int c4 = 1;

    public static int c5 = 53;

    public static int d = 2;

    public static int d0 = 21;

    public static int d1 = 2;

    public static int d3 = 3;

    public static int d4 = 2;

    public static int d5 = 54;

    public static int e0 = 22;

    public static int e2;

    public static int e4 = 3;

    public static int e5 = 55;

    public static int f;

    public static int f0 = 24;

    public static int f1;

    public static int f2 = 2;

    public static int f3;

    public static int f4 = 4;

    public static int f5 = 56;

    public static int g = 1;

    public static int g1 = 1;

    public static int g2 = 4;

    public static int g3 = 1;

    public static int g4 = 5;

    public static int g5 = 57;

    public static int h = 2;

    public static int h0;

    public static int h2 = 7;

    public static int h4 = 6;

    public static int h5 = 58;

    public static int i = 3;

    public static int i1;

    public static int i3;

    public static int i4 = 7;

    public static int i5 = 59;

    public static int j = 4;

    public static int j0;

    public static int j1 = 1;

    public static int j2 = 1;

    public static int j3 = 1;

    public static int j4 = 8;

    public static int j5 = 60;

    public static int k = 5;

    public static int k0 = 1;

    public static int k2 = 2;

    public static int k4 = 9;

    public static int k5 = 61;

    public static int l = 6;

    public static int l0 = 3;

    public static int l1;

    public static int l2 = 3;

    public static int l3;

    public static int l4 = 10;

    public static int l5 = 62;

    public static int m = 7;

    public static int m0 = 4;

    public static int m2 = 4;

    public static int m3 = 1;

    public static int m4 = 11;

    public static int m5 = 65;

    public static int n = 8;

    public static int n0 = 5;

    public static int n1;

    public static int n2 = 5;

    public static int n4 = 12;

    public static int n5 = 66;

    public static int o = 9;

    public static int o0 = 6;

    public static int o1 = 1;

    public static int o2 = 7;

    public static int o3;

    public static int o4 = 13;

    public static int o5 = 67;

    public static int p = 10;

    public static int p0 = 7;

    public static int p1 = 2;

    public static int p2 = 8;

    public static int p3 = 1;

    public static int p4 = 14;

    public static int p5 = 68;

    public static int q = 11;

    public static int q0 = 8;

    public static int q2 = 9;

    public static int q3 = 2;

    public static int q4 = 15;

    public static int q5 = 69;

    public static int r = 12;

    public static int r0 = 9;

    public static int r1;

    public static int r2 = 10;

    public static int r3 = 3;

    public static int r4 = 16;

    public static int r5 = 70;

    public static int s = 13;

    public static int s0 = 10;

    public static int s1 = 1;

    public static int s3 = 4;

    public static int s4 = 17;

    public static int s5 = 71;

    public static int t = 14;

    public static int t0 = 11;

    public static int t1 = 2;

    public static int t2;

    public static int t4 = 18;

    public static int t5 = 72;

    public static int u = 15;

    public static int u0 = 12;

    public static int u1 = 3;

    public static int u2 = 1;

    public static int u3;

    public static int u4 = 19;

    public static int u5 = 73;

    public static int v = 16;

    public static int v0 = 13;

    public static int v1 = 4;

    public static int v2 = 2;

    public static int v3 = 1;

    public static int v4 = 20;

    public static int v5 = 74;

    public static int w = 17;

    public static int w0 = 14;

    public static int w1 = 5;

    public static int w2 = 3;

    public static int w3 = 2;

    public static int w4 = 21;

    public static int x = 18;

    public static int x0 = 15;

    public static int x1 = 6;

    public static int x2 = 4;

    public static int x4 = 22;

    public static int x5;

    public static int y = 19;

    public static int y0 = 16;

    public static int y2 = 5;

    public static int y3;

    public static int y4 = 23;

    public static int y5 = 1;

    public static int z = 20;

    public static int z0 = 17;

    public static int z1;

    public static int z2 = 6;

    public static int z3 = 1;

    public static int z4 = 24;

    public static int z5 = 2;

    public static int[] a = {
      1677919012,
      1677919013,
      1677919014
    };

    public static int[] e = {
      1677918272,
      1677918284,
      1677918294,
      1677918295,
      1677918296,
      1677918297,
      1677918298,
      1677918299,
      1677918301,
      1677918302,
      1677918303,
      1677918304,
      1677918305,
      1677918306,
      1677918307,
      1677918308,
      1677918309,
      1677918310,
      1677918311,
      1677918857,
      1677918858,
      1677918940,
      1677919107,
      1677919111,
      1677919193,
      1677919195,
      1677919627,
      1677919628
    };

    public static int[] H = {
      16843039,
      16843040,
      16843840,
      1677918292,
      1677918318,
      1677918319,
      1677918320,
      1677918321,
      1677918322,
      1677918323,
      1677918325,
      1677918326,
      1677918327,
      1677918328,
      1677918818,
      1677919045,
      1677919046,
      1677919047,
      1677919208,
      1677919210,
      1677919211,
      1677919215,
      1677919297,
      1677919308,
      1677919320
    };

    public static int[] g0 = {
      1677918392,
      1677918393,
      1677918394,
      1677918395,
      1677918396,
      1677918397,
      1677918398,
      1677918399,
      1677918400,
      1677918401,
      1677918402
    };

    public static int[] i0 = {
      16842804,
      16842901,
      16842904,
      16842923,
      16843039,
      16843087,
      16843237,
      1677918412,
      1677918413,
      1677918417,
      1677918418,
      1677918421,
      1677918422,
      1677918423,
      1677918425,
      1677918426,
      1677918427,
      1677918428,
      1677918429,
      1677918430,
      1677918431,
      1677918436,
      1677918437,
      1677918438,
      1677918440,
      1677918456,
      1677918457,
      1677918458,
      1677918459,
      1677918460,
      1677918461,
      1677918462,
      1677918696,
      1677918843,
      1677918861,
      1677918866,
      1677919273,
      1677919297,
      1677919308,
      1677919326,
      1677919509,
      1677919524
    };

    public static int[] X0 = {
      1677918452,
      1677918455
    };

    public static int[] a1 = {
      1677918453,
      1677919079,
      1677919295
    };

    public static int[] e1 = {
      1677918950,
      1677918951
    };

    public static int[] h1 = {
      1677918316,
      1677918317
    };

    public static int[] k1 = {
      1677918316
    };

    public static int[] m1 = {
      16843017,
      16843264,
      1677918815
    };

    public static int[] q1 = {
      16843296,
      16843916,
      1677918668,
      1677919333,
      1677919334,
      1677919335,
      1677919336
    };

    public static int[] y1 = {
      16842964,
      16843014,
      16843191,
      16843192,
      16843193,
      16843194,
      16843237,
      1677918292,
      1677918293,
      1677918596,
      1677918676,
      1677918860,
      1677918862,
      1677918864,
      1677918865,
      1677918867,
      1677918868,
      1677919204,
      1677919273,
      1677919297,
      1677919308,
      1677919391,
      1677919392,
      1677919575
    };

    public static int[] W1 = {
      16842766,
      16843027,
      1677918365,
      1677918891,
      1677919297,
      1677919308
    };

    public static int[] d2 = {
      16842766,
      16843027,
      1677918410,
      1677918891,
      1677919294,
      1677919297,
      1677919308,
      1677919339
    };

    public static int[] i2 = {
      16843277,
      1677918292,
      1677918624,
      1677918625,
      1677918626,
      1677918627,
      1677919192,
      1677919257,
      1677919659,
      1677919660,
      1677919661
    };

    public static int[] s2 = {
      16843191,
      16843192,
      16843193,
      16843194,
      1677918900,
      1677918914,
      1677918915,
      1677918922,
      1677918923,
      1677918928
    };

    public static int[] D2 = {
      16843237,
      1677918387,
      1677918412,
      1677918414,
      1677918415,
      1677918416,
      1677918417,
      1677919273,
      1677919297,
      1677919308,
      1677919380,
      1677919391,
      1677919392
    };

    public static int[] O2 = {
      16843015,
      1677918357,
      1677918359,
      1677918361,
      1677918362,
      1677918368,
      1677918403,
      1677918419,
      1677918697,
      1677918704,
      1677919625
    };

    public static int[] Z2 = {
      1677918641,
      1677918643,
      1677918644,
      1677918646,
      1677918942
    };

    public static int[] e3 = {
      1677918368,
      1677919625
    };

    public static int[] h3 = {
      1677919297,
      1677919308
    };

    public static int[] k3 = {
      1677918623,
      1677919390
    };

    public static int[] n3 = {
      16843958,
      16844144,
      16844159,
      1677918811,
      1677919020
    };

    public static int[] t3 = {
      16842804,
      16844159,
      1677919020
    };

    public static int[] x3 = {
      1677918292,
      1677918454,
      1677918931
    };

    public static int[] B3 = {
      1677919079
    };

    public static int[] D3 = {
      1677918324
    };

    public static int[] F3 = {
      1677918591,
      1677918592,
      1677918593,
      1677918594,
      1677918595,
      1677918597,
      1677918598,
      1677918599,
      1677918600,
      1677918601
    };

    public static int[] Q3 = {
      16843039,
      16843040,
      16843840,
      1677918292,
      1677918318,
      1677918590,
      1677919297,
      1677919308
    };

    public static int[] W3 = {
      1677919648
    };

    public static int[] Y3 = {
      1677919514
    };

    public static int[] a4 = {
      16842766,
      16842906,
      16843039,
      16843071,
      16843088,
      16843095,
      16843098,
      1677918340,
      1677918341,
      1677918342,
      1677918343,
      1677918344,
      1677918345,
      1677918346,
      1677918347,
      1677918348,
      1677918349,
      1677918350,
      1677918602,
      1677918603,
      1677918604,
      1677918605,
      1677918606,
      1677918607,
      1677918610,
      1677918611,
      1677918685,
      1677918686,
      1677918687,
      1677918688,
      1677918689,
      1677918690,
      1677918691,
      1677918692,
      1677918698,
      1677918699,
      1677918700,
      1677918701,
      1677918702,
      1677918703,
      1677918705,
      1677918706,
      1677918714,
      1677918838,
      1677918839,
      1677918840,
      1677918841,
      1677918847,
      1677918848,
      1677918849,
      1677918850,
      1677918851,
      1677919219,
      1677919220,
      1677919221,
      1677919222,
      1677919223,
      1677919233,
      1677919234,
      1677919235,
      1677919242,
      1677919243,
      1677919244,
      1677919297,
      1677919308,
      1677919368,
      1677919369,
      1677919370,
      1677919371,
      1677919372,
      1677919373,
      1677919374,
      1677919406,
      1677919407,
      1677919408
    };

    public static int[] w5 = {
      16842804,
      1677918694,
      1677918695
    };

    public static int[] A5 = {
      16842804,
      16842904,
      16842965,
      16842998,
      16843071,
      16843072,
      16843087,
      1677918292,
      1677919325
    };
  }

  public static final class xml {}
}
