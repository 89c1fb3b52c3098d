package xmkj.ciyuanximusic.ciyuanximeng.sponsor
