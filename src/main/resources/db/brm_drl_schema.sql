CREATE TABLE IF NOT EXISTS t_brm_drlkbase (
    fkbasekey VARCHAR(100) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_brm_drlrule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkbasekey VARCHAR(100) NOT NULL,
    fpackagename VARCHAR(255) NOT NULL,
    frulecontent CLOB NOT NULL
);
